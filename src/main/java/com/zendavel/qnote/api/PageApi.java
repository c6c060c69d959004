package com.zendavel.qnote.api;

import android.util.Log;

import com.zendavel.qnote.api.model.AttachFileOutput;
import com.zendavel.qnote.api.model.DumpPageMetaOutput;
import com.zendavel.qnote.api.model.FileOutput;
import com.zendavel.qnote.api.model.GetPageListOutput;
import com.zendavel.qnote.api.model.GetPageListTagOutput;
import com.zendavel.qnote.api.model.HttpResponseResult;
import com.zendavel.qnote.api.model.PageAddInput;
import com.zendavel.qnote.api.model.PageAddOutput;
import com.zendavel.qnote.api.model.PageEditInput;
import com.zendavel.qnote.api.model.PageEditOutput;
import com.zendavel.qnote.api.model.ReadPageOutput;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.model.SortInput;
import com.zendavel.qnote.api.util.HttpUtil;
import com.zendavel.qnote.utility.ServerParameter;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page endpoints: list, read (also of encrypted pages), make, edit, trash, move, sort, public
 * links, images, attachments and encryption. HttpUtil status -2 is passed through with its
 * content as the message; an empty body or bad JSON gives -1. Parsed pages always carry times,
 * encrypt, tag list and, for a read, attachment list and public type, since the sync code uses
 * them unchecked.
 */
public class PageApi extends BaseApi {

    private static final String TAG = "PAGE_API";

    public PageApi(String host) {
        super(host);
    }

    /**
     * The pages of note snid.
     */
    public ReturnMessage<List<GetPageListOutput>> get_list(String sid, int snid) {
        HttpResponseResult response = null;
        try {
            response = HttpUtil.doGET(getUrl("api/v1/page/list?sid=" + sid + "&note_id=" + snid));
        } catch (MalformedURLException e) {
            return new ReturnMessage<>(ServerParameter.STATUS_CONNECT_ERROR, e.toString());
        }
        return readResponse(TAG, response, obj -> {
            JSONArray array = obj.getJSONArray("page_list");
            List<GetPageListOutput> pages = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                GetPageListOutput page = new GetPageListOutput();
                convertPage(array.getJSONObject(i), page);
                pages.add(page);
            }
            return pages;
        });
    }

    public ReturnMessage<ReadPageOutput> read(String sid, int spid) {
        return readPage(getUrl("api/v1/page/item-" + spid + "/read?sid=" + sid));
    }

    /**
     * Reads an encrypted page; the server answers 103 when the code is wrong. An empty code is
     * still sent.
     */
    public ReturnMessage<ReadPageOutput> readWithEncryptCode(String sid, int spid, String encrypt_code) {
        String code = encrypt_code == null ? "" : encrypt_code;
        try {
            code = URLEncoder.encode(code, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.toString());
        }
        return readPage(getUrl("api/v1/page/item-" + spid + "/read?sid=" + sid + "&encrypt_code=" + code));
    }

    private ReturnMessage<ReadPageOutput> readPage(String url) {
        HttpResponseResult response = null;
        try {
            response = HttpUtil.doGET(url);
        } catch (MalformedURLException e) {
            return new ReturnMessage<>(ServerParameter.STATUS_CONNECT_ERROR, e.toString());
        }
        return readResponse(TAG, response, obj -> {
            JSONObject jsonPageObj = obj.optJSONObject("page");
            if (jsonPageObj == null) {
                return null;
            }
            ReadPageOutput page = new ReadPageOutput();
            convertPage(jsonPageObj, page);
            page.setContent(str(jsonPageObj, "content"));
            page.setLast_editor(str(jsonPageObj, "last_editor"));
            page.setPublic_type(jsonPageObj.optInt("public_type"));
            List<FileOutput> attachList = new ArrayList<>();
            JSONArray array = jsonPageObj.optJSONArray("attach_list");
            for (int i = 0; array != null && i < array.length(); i++) {
                FileOutput file = new FileOutput();
                convertFile(array.getJSONObject(i), file);
                attachList.add(file);
            }
            page.setAttach_list(attachList);
            return page;
        });
    }

    public ReturnMessage<PageAddOutput> mk(String sid, PageAddInput input) {
        HashMap<String, Object> params = pageParams(sid, input);
        HttpResponseResult response = HttpUtil.doMultiPartPost(getUrl("api/v1/page/mk"), params);
        return readResponse(TAG, response, obj -> {
            PageAddOutput output = new PageAddOutput();
            output.setBook_id(obj.optInt("book_id"));
            output.setNote_id(obj.optInt("note_id"));
            output.setPage_id(obj.optInt("page_id"));
            return output;
        });
    }

    /**
     * Sends the page with the version it was edited from; 208 means the server holds another
     * version. On status 0 the output carries the new version.
     */
    public ReturnMessage<PageEditOutput> edit(String sid, int spid, PageEditInput input) {
        HashMap<String, Object> params = pageParams(sid, input);
        params.put("ver", input.getVer());
        params.put("public_type", input.getPublic_type());
        HttpResponseResult response = HttpUtil.doMultiPartPost(getUrl("api/v1/page/item-" + spid + "/edit"), params);
        return readResponse(TAG, response, obj -> {
            PageEditOutput output = new PageEditOutput();
            output.setBook_id(obj.optInt("book_id"));
            output.setNote_id(obj.optInt("note_id"));
            output.setPage_id(obj.optInt("page_id"));
            output.setVersion_id(obj.optInt("ver"));
            return output;
        });
    }

    /**
     * Null fields are left out. Tag i goes out as tag_list[i], the position as gps[lat] and
     * gps[lon].
     */
    private HashMap<String, Object> pageParams(String sid, PageAddInput input) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("sid", sid);
        params.put("note_id", input.getNote_id());
        params.put("page_name", input.getPage_name());
        params.put("content", input.getContent());
        if (input.getTag_list() != null) {
            String[] tags = input.getTag_list();
            for (int i = 0; i < tags.length; i++) {
                params.put("tag_list[" + i + "]", tags[i]);
            }
        }
        params.put("page_type", input.getPage_type());
        params.put("source_url", input.getSource_url());
        params.put("sort", input.getSort());
        params.put("memo", input.getMemo());
        params.put("temp_id", input.getTemp_id());
        if (input.getGps() != null) {
            params.put("gps[lat]", input.getGps().getLat());
            params.put("gps[lon]", input.getGps().getLon());
        }
        params.put("encrypt_code", input.getEncrypt_code());
        return params;
    }

    /**
     * Moves the page to the trash.
     */
    public ReturnMessage<?> rm(String sid, int spid) {
        return readResponse(TAG, HttpUtil.doPost(getUrl("api/v1/page/item-" + spid + "/rm"), sidParams(sid)), null);
    }

    /**
     * Brings the page back from the trash.
     */
    public ReturnMessage<?> restore(String sid, int spid) {
        return readResponse(TAG, HttpUtil.doPost(getUrl("api/v1/page/item-" + spid + "/restore"), sidParams(sid)), null);
    }

    public ReturnMessage<?> restoreAll(String sid) {
        return readResponse(TAG, HttpUtil.doPost(getUrl("api/v1/page/restore_all"), sidParams(sid)), null);
    }

    /**
     * Moves page spid into note snid.
     */
    public ReturnMessage<?> move(String sid, int spid, int snid) {
        HashMap<String, Object> params = sidParams(sid);
        params.put("note_id", snid);
        return readResponse(TAG, HttpUtil.doPost(getUrl("api/v1/page/item-" + spid + "/move"), params), null);
    }

    /**
     * Entry i goes out as page_sort[i][page_id] and page_sort[i][sort].
     */
    public ReturnMessage<?> sort(String sid, ArrayList<SortInput> list) {
        HashMap<String, Object> params = sidParams(sid);
        for (int i = 0; i < list.size(); i++) {
            params.put("page_sort[" + i + "][page_id]", list.get(i).getId());
            params.put("page_sort[" + i + "][sort]", list.get(i).getSort());
        }
        return readResponse(TAG, HttpUtil.doPost(getUrl("api/v1/page/sort"), params), null);
    }

    /**
     * Makes the page public. On status 0 the data is the code of its public link.
     */
    public ReturnMessage<String> public_link(String sid, int spid) {
        HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/page/item-" + spid + "/public"), sidParams(sid));
        return readResponse(TAG, response, obj -> obj.getString("public_link"));
    }

    public ReturnMessage private_link(String sid, int spid) {
        return readResponse(TAG, HttpUtil.doPost(getUrl("api/v1/page/item-" + spid + "/private"), sidParams(sid)), null);
    }

    /**
     * Uploads an image of the page. The reply is not JSON but a markup fragment holding the img
     * element with the image's server URL; "" when the upload failed.
     */
    public String add_image(String sid, int spid, File file) {
        HashMap<String, Object> params = sidParams(sid);
        params.put("file", file);
        HttpResponseResult response = HttpUtil.doMultiPartPost(getUrl("api/v1/page/item-" + spid + "/image/add"), params);
        if (response.getStatus() != 200) {
            Log.e(TAG, "add_image: " + response.toString());
            return "";
        }
        return response.getContent();
    }

    public ReturnMessage<AttachFileOutput> add_attachement(String sid, int spid, File file) {
        HashMap<String, Object> params = sidParams(sid);
        params.put("file", file);
        HttpResponseResult response = HttpUtil.doMultiPartPost(getUrl("api/v1/page/item-" + spid + "/attachement/add"), params);
        return readResponse(TAG, response, obj -> {
            AttachFileOutput output = new AttachFileOutput();
            convertFile(obj, output);
            return output;
        });
    }

    /**
     * file is the attachment's id, or its file name for servers before 2.0.0.
     */
    public ReturnMessage<AttachFileOutput> rm_attachement(String sid, int spid, String file) {
        String name = file;
        try {
            name = URLEncoder.encode(file, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.toString());
        }
        return readResponse(TAG, HttpUtil.doPost(getUrl("api/v1/page/item-" + spid + "/attachement/rm/" + name), sidParams(sid)), null);
    }

    /**
     * Changes the code of an encrypted page; 103 when password is wrong. The new page version
     * comes back in getVer().
     */
    public ReturnMessage<?> set_password(String sid, int spid, String password, String new_password) {
        HashMap<String, Object> params = sidParams(sid);
        params.put("password", password);
        params.put("new_password", new_password);
        return readResponse(TAG, HttpUtil.doPost(getUrl("api/v1/page/item-" + spid + "/password"), params), null);
    }

    /**
     * encrypt true encrypts the page with encrypt_code, false decrypts it (103 when the code is
     * wrong). The new page version comes back in getVer().
     */
    public ReturnMessage<?> encrypt(String sid, int spid, String encrypt_code, boolean encrypt) {
        HashMap<String, Object> params = sidParams(sid);
        params.put("encrypt_code", encrypt_code);
        params.put("encrypt", encrypt ? 1 : 0);
        return readResponse(TAG, HttpUtil.doPost(getUrl("api/v1/page/item-" + spid + "/encrypt"), params), null);
    }

    private HashMap<String, Object> sidParams(String sid) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("sid", sid);
        return params;
    }

    /**
     * Fills the page fields shared by lists, reads and tag pages. A missing or bad time reads as
     * 0, a missing encrypt as 0, a missing enabled as 1 and a missing tag list as empty; the
     * server's encrypt_code is the MD5 of the page code.
     */
    static void convertPage(JSONObject jsonPageObj, DumpPageMetaOutput page) throws JSONException {
        page.setPage_id(jsonPageObj.optInt("page_id"));
        page.setPage_name(str(jsonPageObj, "page_name"));
        page.setCreator(str(jsonPageObj, "creator"));
        page.setPage_type(jsonPageObj.optInt("page_type"));
        page.setSource_url(str(jsonPageObj, "source_url"));
        page.setCover_url(str(jsonPageObj, "cover_url"));
        page.setCreate_time(parseTime(jsonPageObj, "create_time"));
        page.setUpdate_time(parseTime(jsonPageObj, "update_time"));
        page.setBook_id(jsonPageObj.optInt("book_id"));
        page.setNote_id(jsonPageObj.optInt("note_id"));
        page.setSort(jsonPageObj.optInt("sort"));
        page.setAuthority(jsonPageObj.optInt("authority"));
        page.setVer(jsonPageObj.optInt("ver"));
        page.setApp_type(jsonPageObj.optInt("app_type"));

        List<GetPageListTagOutput> tags = new ArrayList<>();
        JSONArray array = jsonPageObj.optJSONArray("tag_list");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            GetPageListTagOutput tag = new GetPageListTagOutput();
            tag.setPage_number(obj.optInt("page_number"));
            tag.setTag_id(obj.optInt("tag_id"));
            tag.setTag_name(obj.isNull("tag_name") ? "" : obj.optString("tag_name"));
            tags.add(tag);
        }
        page.setTag_list(tags);
        page.setEnable(jsonPageObj.optInt("enabled", 1));
        page.setSummary(jsonPageObj.isNull("summary") ? "" : jsonPageObj.optString("summary"));
        page.setEncrypt(jsonPageObj.isNull("encrypt") ? 0 : jsonPageObj.optInt("encrypt"));
        page.setEncryptCode(str(jsonPageObj, "encrypt_code"));
        page.setPublic_link(str(jsonPageObj, "public_link"));
        page.setPass_code(str(jsonPageObj, "pass_code"));
    }

    private static void convertFile(JSONObject obj, FileOutput file) {
        file.setFile_id(str(obj, "file_id"));
        file.setFile_name(str(obj, "file_name"));
        file.setExt(str(obj, "ext"));
        file.setFile_size(obj.optInt("file_size"));
        file.setFile_time(obj.optLong("file_time"));
        file.setMime(str(obj, "mime"));
    }

    /**
     * The string value, or null when the key is missing or JSON null.
     */
    private static String str(JSONObject obj, String key) {
        return obj.isNull(key) ? null : obj.optString(key);
    }

    private static long parseTime(JSONObject obj, String key) {
        try {
            return sdf.parse(obj.optString(key)).getTime();
        } catch (ParseException e) {
            Log.e(TAG, key + ": " + e.toString());
            return 0;
        }
    }
}
