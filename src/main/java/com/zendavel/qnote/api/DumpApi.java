/*
 * Fetches a snapshot of book, note and page metadata from the dump endpoint and assembles it into
 * one GetDumpMetaOutput. dump_meta posts the session and an optional last dump time, checks the
 * raw status, and on success hands each of the three JSON arrays to its own converter. The
 * converters share one pattern: an empty list for a null array, one model per element with opt
 * getters defaulting to 0 or an empty string, timestamps parsed by the inherited sdf, and a null
 * result if any element throws JSONException. prepareResponse then supplies the status of the
 * returned message.
 */
package com.zendavel.qnote.api;

import android.util.Log;

import com.zendavel.qnote.api.model.CoAuthor;
import com.zendavel.qnote.api.model.DumpBookMetaOutput;
import com.zendavel.qnote.api.model.DumpNoteMetaOutput;
import com.zendavel.qnote.api.model.DumpPageMetaOutput;
import com.zendavel.qnote.api.model.GetDumpMetaOutput;
import com.zendavel.qnote.api.model.GetPageListTagOutput;
import com.zendavel.qnote.api.model.HttpResponseResult;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.util.HttpUtil;
import com.zendavel.qnote.utility.ServerParameter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DumpApi extends BaseApi {
    private final String TAG = "DUMP_API";

    public DumpApi(String host) {
        super(host);
    }

    public ReturnMessage<GetDumpMetaOutput> dump_meta(String sid, long last_dump_time) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("sid", sid);

        // last_dump_time is sent only when positive, so 0 or a negative value posts the session id
        // alone.
        if(last_dump_time>0) {
            params.put("last_dump_time", last_dump_time);
        }

        ReturnMessage<GetDumpMetaOutput> message = null;
        HttpResponseResult response = HttpUtil.doPostDumpMeta(getUrl("api/v1/dump/meta"), params, true);
        if (response.getStatus() == ServerParameter.STATUS_CONNECT_ERROR) {
            message = new ReturnMessage<>(response.getStatus(), response.getContent());
        } else {
            JSONObject obj;
            // A blank body is reported as -1 "response empty" without attempting to parse it.
            if (response.getContent().trim().equals("")) {
                message = new ReturnMessage<>(-1, "response empty");
            } else {
                try {
                    obj = new JSONObject(response.getContent());
                    // Logs the entire raw body at debug level on every reply that parses.
                    Log.d("GetDumpMetaOutput1q23", "" + response.getContent());
                    GetDumpMetaOutput dumpMeta = new GetDumpMetaOutput();

                    // Status is read straight from the JSON here, before prepareResponse, so the
                    // arrays are converted only for STATUS_OK. A missing status key reads as 0
                    // through optInt.
                    if (obj.optInt("status") == ServerParameter.STATUS_OK) {
                        // All three arrays must be present; a missing one throws JSONException and
                        // the whole call returns -1.
                        JSONArray bookArray = obj.getJSONArray("book_list");
                        JSONArray noteArray = obj.getJSONArray("note_list");
                        JSONArray pageArray = obj.getJSONArray("page_list");

                        // The converters return null instead of throwing on a malformed element,
                        // so an OK message can carry a null list here and callers must check each
                        // list.
                        List<DumpBookMetaOutput> books = getDumpBookList(bookArray);
                        dumpMeta.setBookList(books);

                        List<DumpNoteMetaOutput> notes = getDumpNoteList(noteArray);
                        dumpMeta.setNoteList(notes);

                        List<DumpPageMetaOutput> pages = getDumpPageList(pageArray);
                        dumpMeta.setPageList(pages);
                    }
                    message = prepareResponse(obj);
                    // Data is attached to every parsed reply. For non-OK statuses it is an empty
                    // output whose lists were never set.
                    message.setData(dumpMeta);

                } catch (JSONException e) {
                    Log.d(TAG, e.toString());
                    message = new ReturnMessage<>(-1, e.toString());
                }
            }
        }

        return message;
    }

    /**
     * Converts the book_list array. One malformed element, such as one without coauthor_list,
     * makes the method return null and discards the books already converted.
     */
    private List<DumpBookMetaOutput> getDumpBookList(JSONArray bookArray) {
        List<DumpBookMetaOutput> books = new ArrayList<>();
        if (bookArray != null) {
            try {
                for (int i = 0; i < bookArray.length(); i++) {
                    JSONObject jsonBookObj = bookArray.getJSONObject(i);
                    DumpBookMetaOutput bookMeta = new DumpBookMetaOutput();
                    bookMeta.setBook_id(jsonBookObj.optInt("book_id"));
                    bookMeta.setBook_name(jsonBookObj.optString("book_name"));
                    bookMeta.setColor(jsonBookObj.optString("color"));
                    try {
                        // A timestamp that fails to parse is only printed, so that book keeps its
                        // default time while its other fields are still read. A missing time key
                        // throws JSONException instead.
                        bookMeta.setCreate_time(sdf.parse(jsonBookObj.getString("create_time")).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    try {
                        bookMeta.setUpdate_time(sdf.parse(jsonBookObj.getString("update_time")).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    bookMeta.setCreator(jsonBookObj.optString("creator"));
                    // is_default is true only for exactly 1; a value of 2 or a missing key reads
                    // as false.
                    bookMeta.setIs_default(jsonBookObj.optInt("is_default") == 1);
                    bookMeta.setSort(jsonBookObj.optInt("sort"));
                    bookMeta.setAuthority(jsonBookObj.optInt("authority"));
                    bookMeta.setBook_type(jsonBookObj.optInt("book_type"));
                    bookMeta.setVer(jsonBookObj.optInt("ver"));

                    bookMeta.setCoauthor_count(jsonBookObj.optInt("coauthor_count"));
                    // coauthor_list is required. Each co-author takes its user name from the
                    // login_id key and its share type as an int.
                    JSONArray array = jsonBookObj.getJSONArray("coauthor_list");
                    List<CoAuthor> coAuthorList = new ArrayList<>();
                    for (int j = 0; j < array.length(); j++) {
                        JSONObject jsonCoAuthorObj = array.getJSONObject(j);
                        CoAuthor coAuthor = new CoAuthor();
                        coAuthor.setUser_name(jsonCoAuthorObj.optString("login_id"));
                        coAuthor.setShareType(jsonCoAuthorObj.optInt("share_type"));
                        coAuthorList.add(coAuthor);
                    }
                    bookMeta.setCoAuthorList(coAuthorList);
                    // enabled is kept as a raw int, not converted to a boolean.
                    bookMeta.setEnable(jsonBookObj.optInt("enabled"));
                    books.add(bookMeta);
                }
            } catch (JSONException e) {
                Log.d(TAG, e.toString());
                books = null;
            }
        }

        return books;
    }

    /**
     * Follows the same pattern as the book converter. note_name, creator, color and book_name use
     * getString, so a note lacking any of them nulls the whole list.
     */
    private List<DumpNoteMetaOutput> getDumpNoteList(JSONArray noteArray) {
        List<DumpNoteMetaOutput> notes = new ArrayList<>();
        if (noteArray != null) {
            try {
                for (int i = 0; i < noteArray.length(); i++) {
                    JSONObject jsonNoteObj = noteArray.getJSONObject(i);
                    DumpNoteMetaOutput noteMeta = new DumpNoteMetaOutput();
                    noteMeta.setNote_id(jsonNoteObj.optInt("note_id"));
                    noteMeta.setNote_name(jsonNoteObj.getString("note_name"));
                    noteMeta.setCreator(jsonNoteObj.getString("creator"));
                    noteMeta.setNote_type(jsonNoteObj.optInt("note_type"));
                    noteMeta.setDefault_page_type(jsonNoteObj.optInt("default_page_type"));
                    // As with books, only the value 1 marks the default note.
                    noteMeta.setIs_default(jsonNoteObj.optInt("is_default") == 1);

                    try {
                        noteMeta.setCreate_time(sdf.parse(jsonNoteObj.getString("create_time")).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    try {
                        noteMeta.setUpdate_time(sdf.parse(jsonNoteObj.getString("update_time")).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    noteMeta.setPage_number(jsonNoteObj.optInt("page_number"));
                    noteMeta.setColor(jsonNoteObj.getString("color"));
                    noteMeta.setBook_id(jsonNoteObj.optInt("book_id"));
                    noteMeta.setBook_name(jsonNoteObj.getString("book_name"));
                    noteMeta.setSort(jsonNoteObj.optInt("sort"));
                    noteMeta.setVer(jsonNoteObj.optInt("ver"));
                    noteMeta.setEnable(jsonNoteObj.optInt("enabled"));
                    notes.add(noteMeta);
                }
            } catch (JSONException e) {
                Log.d(TAG, e.toString());
                notes = null;
            }
        }

        return notes;
    }

    /**
     * Converts the page_list array. page_name, creator, source_url, cover_url and tag_list are
     * required, as is tag_name inside every tag; the other fields default through opt getters.
     */
    private List<DumpPageMetaOutput> getDumpPageList(JSONArray pageArray) {
        List<DumpPageMetaOutput> pages = new ArrayList<>();
        if (pageArray != null) {
            try {
                for (int i = 0; i < pageArray.length(); i++) {
                    JSONObject jsonPageObj = pageArray.getJSONObject(i);
                    DumpPageMetaOutput pageMeta = new DumpPageMetaOutput();
                    pageMeta.setPage_id(jsonPageObj.optInt("page_id"));
                    pageMeta.setPage_name(jsonPageObj.getString("page_name"));
                    pageMeta.setCreator(jsonPageObj.getString("creator"));
                    pageMeta.setPage_type(jsonPageObj.optInt("page_type"));
                    pageMeta.setSource_url(jsonPageObj.getString("source_url"));
                    pageMeta.setCover_url(jsonPageObj.getString("cover_url"));

                    try {
                        pageMeta.setCreate_time(sdf.parse(jsonPageObj.getString("create_time")).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    try {
                        pageMeta.setUpdate_time(sdf.parse(jsonPageObj.getString("update_time")).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    pageMeta.setBook_id(jsonPageObj.optInt("book_id"));
                    pageMeta.setNote_id(jsonPageObj.optInt("note_id"));
                    pageMeta.setSort(jsonPageObj.optInt("sort"));
                    pageMeta.setAuthority(jsonPageObj.optInt("authority"));
                    pageMeta.setVer(jsonPageObj.optInt("ver"));
                    pageMeta.setApp_type(jsonPageObj.optInt("app_type"));

                    // Each tag carries page_number, tag_id and tag_name. An empty tag_list gives
                    // an empty list rather than null.
                    List<GetPageListTagOutput> list = new ArrayList<>();
                    JSONArray ary = jsonPageObj.getJSONArray("tag_list");
                    for (int j = 0; j < ary.length(); j++) {
                        JSONObject obj = ary.getJSONObject(j);
                        GetPageListTagOutput author = new GetPageListTagOutput();
                        author.setPage_number(obj.optInt("page_number"));
                        author.setTag_id(obj.optInt("tag_id"));
                        author.setTag_name(obj.getString("tag_name"));
                        list.add(author);
                    }
                    pageMeta.setTag_list(list);
                    pageMeta.setEnable(jsonPageObj.optInt("enabled"));
                    // isNull is true both for a missing key and for JSON null, so both cases store
                    // an empty summary.
                    if (!jsonPageObj.isNull("summary")) {
                        pageMeta.setSummary(jsonPageObj.optString("summary"));
                    }else{
                        pageMeta.setSummary("");
                    }
                    // encrypt likewise defaults to 0 when it is missing or null.
                    if (!jsonPageObj.isNull("encrypt")) {
                        pageMeta.setEncrypt(jsonPageObj.optInt("encrypt"));
                    }else{
                        pageMeta.setEncrypt(0);
                    }

                    pages.add(pageMeta);
                }
            } catch (JSONException e) {
                Log.d(TAG, e.toString());
                pages = null;
            }
        }

        return pages;
    }
}
