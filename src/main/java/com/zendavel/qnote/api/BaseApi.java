package com.zendavel.qnote.api;

import com.zendavel.qnote.api.model.ReturnMessage;

import java.text.SimpleDateFormat;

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

    protected String getUrl(String path) {
        return API_SERVER + path;
    }

}
