package com.zendavel.qnote.api;

import android.util.Log;

import com.zendavel.common.qtshttpapi.util.PasswordEncode;
import com.zendavel.qnote.api.model.HttpResponseResult;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.model.User;
import com.zendavel.qnote.api.util.HttpUtil;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User endpoints: login, logout, the session's user and the user list. HttpUtil status -2 is
 * passed through with its content as the message; an empty body or bad JSON gives -1.
 */
public class UserApi extends BaseApi {

    private final String TAG = "USER_API";

    public UserApi(String host) {
        super(host);
    }

    /**
     * The password is sent in the same encoded form as the app's login. On success the user
     * carries the session cookie the server set on this reply.
     */
    public ReturnMessage<User> login(String user_name, String password, String device_id) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("user_name", user_name);
        params.put("password", PasswordEncode.ezEncode(password));
        params.put("device_id", device_id);

        HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/user/login"), params);
        ReturnMessage<User> message;
        if (response.getStatus() == -2) {
            message = new ReturnMessage<>(response.getStatus(), response.getContent());
        } else if (response.getContent().trim().equals("")) {
            message = new ReturnMessage<>(-1, "response empty");
        } else {
            try {
                JSONObject obj = new JSONObject(response.getContent());
                message = prepareResponse(obj);
                if (message.getStatus() == 0) {
                    User user = convertUser(obj);
                    user.setPhoto(obj.optString("photo"));
                    user.setCookie(HttpUtil.getCookie());
                    message.setData(user);
                }
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
                message = new ReturnMessage<>(-1, e.toString());
            }
        }
        return message;
    }

    public ReturnMessage<Object> logout(String sid) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("sid", sid);

        HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/user/logout"), params);
        ReturnMessage<Object> message;
        if (response.getStatus() == -2) {
            message = new ReturnMessage<>(response.getStatus(), response.getContent());
        } else if (response.getContent().trim().equals("")) {
            message = new ReturnMessage<>(-1, "response empty");
        } else {
            try {
                message = prepareResponse(new JSONObject(response.getContent()));
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
                message = new ReturnMessage<>(-1, e.toString());
            }
        }
        return message;
    }

    /**
     * The user the session belongs to.
     */
    public ReturnMessage<User> who(String sid) {
        HttpResponseResult response = null;
        try {
            response = HttpUtil.doGET(getUrl("api/v1/user/who?sid=" + sid));
        } catch (MalformedURLException e) {
            return new ReturnMessage<>(-2, e.toString());
        }
        ReturnMessage<User> message;
        if (response.getStatus() == -2) {
            message = new ReturnMessage<>(response.getStatus(), response.getContent());
        } else if (response.getContent().trim().equals("")) {
            message = new ReturnMessage<>(-1, "response empty");
        } else {
            try {
                JSONObject obj = new JSONObject(response.getContent());
                message = prepareResponse(obj);
                if (message.getStatus() == 0) {
                    message.setData(convertUser(obj));
                }
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
                message = new ReturnMessage<>(-1, e.toString());
            }
        }
        return message;
    }

    /**
     * All users of the server, each with uid and user name. On status 0 "user_list" is required.
     */
    public ReturnMessage<List<User>> list(String sid) {
        HttpResponseResult response = null;
        try {
            response = HttpUtil.doGET(getUrl("api/v1/user/list?sid=" + sid));
        } catch (MalformedURLException e) {
            return new ReturnMessage<>(-2, e.toString());
        }
        ReturnMessage<List<User>> message;
        if (response.getStatus() == -2) {
            message = new ReturnMessage<>(response.getStatus(), response.getContent());
        } else if (response.getContent().trim().equals("")) {
            message = new ReturnMessage<>(-1, "response empty");
        } else {
            try {
                JSONObject obj = new JSONObject(response.getContent());
                message = prepareResponse(obj);
                if (message.getStatus() == 0) {
                    JSONArray array = obj.getJSONArray("user_list");
                    List<User> users = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        users.add(convertUser(array.getJSONObject(i)));
                    }
                    message.setData(users);
                }
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
                message = new ReturnMessage<>(-1, e.toString());
            }
        }
        return message;
    }

    private User convertUser(JSONObject obj) {
        User user = new User();
        user.setUid(obj.optInt("uid"));
        user.setUser_name(obj.optString("user_name"));
        if (!obj.isNull("sid")) {
            user.setSid(obj.optString("sid"));
        }
        return user;
    }
}
