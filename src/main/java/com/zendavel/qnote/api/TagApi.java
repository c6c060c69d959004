package com.zendavel.qnote.api;

import com.zendavel.qnote.api.model.GetTagListOutput;
import com.zendavel.qnote.api.model.GetTagPageOutput;
import com.zendavel.qnote.api.model.HttpResponseResult;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.util.HttpUtil;
import com.zendavel.qnote.utility.ServerParameter;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tag endpoints. HttpUtil status -2 is passed through with its content as the message; an empty
 * body or bad JSON gives -1.
 */
public class TagApi extends BaseApi {

    private final String TAG = "TAG_API";

    public TagApi(String host) {
        super(host);
    }

    /**
     * All tags the user sees, each with the uid of its owner. A missing or null tag name reads as
     * "".
     */
    public ReturnMessage<List<GetTagListOutput>> list(String sid) {
        HttpResponseResult response = null;
        try {
            response = HttpUtil.doGET(getUrl("api/v1/tag/list?sid=" + sid));
        } catch (MalformedURLException e) {
            return new ReturnMessage<>(ServerParameter.STATUS_CONNECT_ERROR, e.toString());
        }
        return readResponse(TAG, response, obj -> {
            JSONArray array = obj.getJSONArray("tag_list");
            List<GetTagListOutput> tags = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonTagObj = array.getJSONObject(i);
                GetTagListOutput tag = new GetTagListOutput();
                tag.setTag_id(jsonTagObj.optInt("tag_id"));
                tag.setTag_name(jsonTagObj.isNull("tag_name") ? "" : jsonTagObj.optString("tag_name"));
                tag.setTag_user_id(jsonTagObj.optInt("tag_user_id"));
                tags.add(tag);
            }
            return tags;
        });
    }

    /**
     * The pages carrying tag stid of the user user_id.
     */
    public ReturnMessage<List<GetTagPageOutput>> get_page(String sid, int stid, int user_id) {
        HttpResponseResult response = null;
        try {
            response = HttpUtil.doGET(getUrl("api/v1/tag/item-" + stid + "/page?sid=" + sid + "&user_id=" + user_id));
        } catch (MalformedURLException e) {
            return new ReturnMessage<>(ServerParameter.STATUS_CONNECT_ERROR, e.toString());
        }
        return readResponse(TAG, response, obj -> {
            JSONArray array = obj.getJSONArray("page_list");
            List<GetTagPageOutput> pages = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                GetTagPageOutput page = new GetTagPageOutput();
                PageApi.convertPage(array.getJSONObject(i), page);
                pages.add(page);
            }
            return pages;
        });
    }

    /**
     * Renames the tag old_name (HTML-encoded) to new_name. On status 0 the data is the tag's
     * server id as a String.
     */
    public ReturnMessage updateTagName(String sid, String old_name, String new_name) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("sid", sid);
        params.put("old_name", old_name);
        params.put("new_name", new_name);

        HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/tag/rename"), params);
        return readResponse(TAG, response, obj -> obj.getString(obj.has("tag_id") ? "tag_id" : "data"));
    }
}
