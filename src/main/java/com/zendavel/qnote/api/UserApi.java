package com.zendavel.qnote.api;

import com.zendavel.common.qtshttpapi.util.PasswordEncode;
import com.zendavel.qnote.api.model.HttpResponseResult;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.model.User;
import com.zendavel.qnote.api.util.HttpUtil;
import com.zendavel.qnote.utility.ServerParameter;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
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
        return readResponse(TAG, response, obj -> {
            User user = convertUser(obj);
            user.setPhoto(obj.optString("photo"));
            user.setCookie(HttpUtil.getCookie());
            return user;
        });
    }

    public ReturnMessage<Object> logout(String sid) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("sid", sid);

        HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/user/logout"), params);
        return readResponse(TAG, response, null);
    }

    /**
     * The user the session belongs to.
     */
    public ReturnMessage<User> who(String sid) {
        HttpResponseResult response = null;
        try {
            response = HttpUtil.doGET(getUrl("api/v1/user/who?sid=" + sid));
        } catch (MalformedURLException e) {
            return new ReturnMessage<>(ServerParameter.STATUS_CONNECT_ERROR, e.toString());
        }
        return readResponse(TAG, response, obj -> convertUser(obj));
    }

    /**
     * All users of the server, each with uid and user name. On status 0 "user_list" is required.
     */
    public ReturnMessage<List<User>> list(String sid) {
        HttpResponseResult response = null;
        try {
            response = HttpUtil.doGET(getUrl("api/v1/user/list?sid=" + sid));
        } catch (MalformedURLException e) {
            return new ReturnMessage<>(ServerParameter.STATUS_CONNECT_ERROR, e.toString());
        }
        return readResponse(TAG, response, obj -> {
            JSONArray array = obj.getJSONArray("user_list");
            List<User> users = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                users.add(convertUser(array.getJSONObject(i)));
            }
            return users;
        });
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
