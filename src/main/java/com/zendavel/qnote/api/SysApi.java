/*
 * Wraps the server's system endpoints. Each method builds its URL with getUrl, calls HttpUtil and
 * hands the reply, with a parser lambda, to readResponse, which produces the typed result. The GET
 * methods put the session id in the query string. A MalformedURLException while building the
 * request returns STATUS_CONNECT_ERROR at once. initdb passes no parser, so its result has a
 * status and message but no data.
 */
package com.zendavel.qnote.api;

import com.zendavel.qnote.api.model.GetSysInfoOutput;
import com.zendavel.qnote.api.model.GetSysNetworkOutput;
import com.zendavel.qnote.api.model.HttpResponseResult;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.util.HttpUtil;
import com.zendavel.qnote.utility.ServerParameter;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * System endpoints: database setup, server info and the server's network addresses. HttpUtil
 * status -2 is passed through with its content as the message; an empty body or bad JSON gives
 * -1.
 */
public class SysApi extends BaseApi {

    /**
     * Label handed to readResponse with every reply of this class.
     */
    private final String TAG = "SYS_API";

    public SysApi(String host) {
        super(host);
    }

    /**
     * Sets up the notes database of a server that answered 504 to the login. No session yet.
     */
    public ReturnMessage initdb() {
        // An empty parameter map is posted, and the null parser below means no data is read from
        // the body.
        HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/sys/initdb"), new HashMap<String, Object>());
        return readResponse(TAG, response, null);
    }

    public ReturnMessage<GetSysInfoOutput> info(String sid) {
        HttpResponseResult response = null;
        try {
            response = HttpUtil.doGET(getUrl("api/v1/sys/info?sid=" + sid));
        } catch (MalformedURLException e) {
            // A bad URL ends the call here, with the exception text as the message.
            return new ReturnMessage<>(ServerParameter.STATUS_CONNECT_ERROR, e.toString());
        }
        return readResponse(TAG, response, obj -> {
            GetSysInfoOutput output = new GetSysInfoOutput();
            // optInt gives 0 for a missing or non-numeric id, so a 0 here can mean the reply
            // lacked the key.
            output.setSys_book_id(obj.optInt("sys_book_id"));
            output.setTrash_note_id(obj.optInt("trash_note_id"));
            output.setCollision_note_id(obj.optInt("collision_note_id"));
            // isNull is true both for an absent key and for JSON null, and in either case version
            // stays null.
            if (!obj.isNull("version")) {
                output.setVersion(obj.optString("version"));
            }
            return output;
        });
    }

    /**
     * Every list in the output is non-null, empty when the reply lacks it.
     */
    public ReturnMessage<GetSysNetworkOutput> network(String sid) {
        HttpResponseResult response = null;
        try {
            response = HttpUtil.doGET(getUrl("api/v1/sys/network?sid=" + sid));
        } catch (MalformedURLException e) {
            return new ReturnMessage<>(ServerParameter.STATUS_CONNECT_ERROR, e.toString());
        }
        return readResponse(TAG, response, obj -> {
            GetSysNetworkOutput output = new GetSysNetworkOutput();
            output.setServer_name(obj.optString("server_name"));
            output.setPublic_ip_list(toList(obj.optJSONArray("public_ip_list")));
            output.setPrivate_ip_list(toList(obj.optJSONArray("private_ip_list")));
            output.setDefault_port(obj.optString("default_port"));
            output.setExternal_port(obj.optString("external_port"));
            output.setDns_list(toList(obj.optJSONArray("dns_list")));
            return output;
        });
    }

    /**
     * Copies the array's items in order through optString, so a number becomes its text: ["a", 5]
     * gives ["a", "5"]. A null array gives an empty list.
     */
    private ArrayList<String> toList(JSONArray array) {
        ArrayList<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }
}
