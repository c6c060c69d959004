/*
 * Sends the user's language choice to the server and reports the outcome as a bare ReturnMessage
 * with no data attached.
 */
package com.zendavel.qnote.api;

import android.util.Log;

import com.zendavel.qnote.api.model.HttpResponseResult;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.util.HttpUtil;
import com.zendavel.qnote.utility.ServerParameter;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LangApi extends BaseApi {
    private final String TAG = "LANG_API";

    public LangApi(String host) {
        super(host);
    }

    /**
     * lang is appended directly to the path, so en gives api/v1/user/lang/en, and only sid goes in
     * the body. Connection errors, blank bodies and JSON failures map to the same statuses as in
     * the other API classes.
     */
    public ReturnMessage setLang(String sid, String lang) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("sid", sid);

        Log.v(TAG, getUrl("api/v1/user/lang/"+lang));
        ReturnMessage message = null;
        HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/user/lang/"+lang), params, true);
        if (response.getStatus() == ServerParameter.STATUS_CONNECT_ERROR) {
            message = new ReturnMessage<>(response.getStatus(), response.getContent());
        } else {
            JSONObject obj;
            if (response.getContent().trim().equals("")) {
                message = new ReturnMessage<>(-1, "response empty");
            } else {
                try {
                    obj = new JSONObject(response.getContent());
                    message = prepareResponse(obj);
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                    message = new ReturnMessage<>(-1, e.toString());
                }
                // Runs after both the parsed case and the failed case, logging the response
                // object's text at verbose level.
                Log.v(TAG,response.toString());
            }
        }
        return message;
    }



}
