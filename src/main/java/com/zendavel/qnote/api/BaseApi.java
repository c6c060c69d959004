package com.zendavel.qnote.api;

import android.util.Log;

import com.zendavel.qnote.api.model.HttpResponseResult;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.utility.ServerParameter;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseApi {
    protected String API_SERVER;

    protected static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public BaseApi(String serverurl){
        API_SERVER = serverurl;
    }

    /**
     * A missing "status" reads as 0, the success value, and a missing "message" as "". The version
     * is set only when "ver" exists and is not null.
     */
    protected <T> ReturnMessage<T> prepareResponse(JSONObject obj) {
        ReturnMessage<T> message = new ReturnMessage<>();
        message.setStatus(obj.optInt("status"));
        message.setMessage(obj.optString("message"));
        if (!obj.isNull("ver")) {
            message.setVer(obj.optInt("ver"));
        }
        return message;
    }

    /**
     * Reads the data of a reply whose status is 0. May return null to leave the data null.
     */
    protected interface DataReader<T> {
        T read(JSONObject obj) throws JSONException;
    }

    /**
     * The reply envelope: HttpUtil status -2 is passed through with its content as the message;
     * an empty body gives -1 "response empty"; otherwise the body is parsed with prepareResponse
     * and, on status 0, reader (if not null) gives the data. Bad JSON, here or in reader, is
     * logged under tag and gives -1 with the exception text.
     */
    protected <T> ReturnMessage<T> readResponse(String tag, HttpResponseResult response, DataReader<T> reader) {
        ReturnMessage<T> message;
        if (response.getStatus() == ServerParameter.STATUS_CONNECT_ERROR) {
            message = new ReturnMessage<>(response.getStatus(), response.getContent());
        } else if (response.getContent().trim().equals("")) {
            message = new ReturnMessage<>(-1, "response empty");
        } else {
            try {
                JSONObject obj = new JSONObject(response.getContent());
                message = prepareResponse(obj);
                if (message.getStatus() == ServerParameter.STATUS_OK && reader != null) {
                    message.setData(reader.read(obj));
                }
            } catch (JSONException e) {
                Log.e(tag, e.toString());
                message = new ReturnMessage<>(-1, e.toString());
            }
        }
        return message;
    }

    protected String getUrl(String path) {
        return API_SERVER + path;
    }

}
