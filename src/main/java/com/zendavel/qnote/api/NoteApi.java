/*
 * Wraps the note endpoints: each public method builds a path with getUrl, sends it through
 * HttpUtil as a GET, a multipart POST or a plain POST, and hands the reply to readResponse with a
 * parser lambda, or with null when only the status matters. Only the two reads catch
 * MalformedURLException, which doGET declares, and turn it into STATUS_CONNECT_ERROR with the
 * exception text. Parsed notes go through convertNote, which reads the shared DumpNoteMetaOutput
 * fields and parses times with the sdf of BaseApi.
 */
package com.zendavel.qnote.api;

import android.util.Log;

import com.zendavel.qnote.api.model.DumpNoteMetaOutput;
import com.zendavel.qnote.api.model.GetNoteListOutput;
import com.zendavel.qnote.api.model.HttpResponseResult;
import com.zendavel.qnote.api.model.NoteAddOutput;
import com.zendavel.qnote.api.model.ReadNoteOutput;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.model.SortInput;
import com.zendavel.qnote.api.util.HttpUtil;
import com.zendavel.qnote.utility.ServerParameter;

import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Note endpoints, laid out like the book ones. HttpUtil status -2 is passed through with its
 * content as the message; an empty body or bad JSON gives -1.
 */
public class NoteApi extends BaseApi {

    /**
     * Log tag, also passed to readResponse with every reply.
     */
    private final String TAG = "NOTE_API";

    public NoteApi(String host) {
        super(host);
    }

    /**
     * The notes of book sbid.
     */
    public ReturnMessage<List<GetNoteListOutput>> get_list(String sid, int sbid) {
        HttpResponseResult response = null;
        try {
            // sid and sbid are joined into the query as given, e.g. sid abc and book 7 give
            // api/v1/note/list?sid=abc&book_id=7.
            response = HttpUtil.doGET(getUrl("api/v1/note/list?sid=" + sid + "&book_id=" + sbid));
        } catch (MalformedURLException e) {
            // The POST calls below have no such catch, since only doGET declares this exception.
            return new ReturnMessage<>(ServerParameter.STATUS_CONNECT_ERROR, e.toString());
        }
        return readResponse(TAG, response, obj -> {
            // getJSONArray throws when note_list is missing, unlike the opt reads in convertNote.
            JSONArray array = obj.getJSONArray("note_list");
            List<GetNoteListOutput> notes = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonNoteObj = array.getJSONObject(i);
                GetNoteListOutput note = new GetNoteListOutput();
                convertNote(jsonNoteObj, note);
                // convertNote does not read authority, so list and read set it here; a missing
                // value reads as 0.
                note.setAuthority(jsonNoteObj.optInt("authority"));
                notes.add(note);
            }
            return notes;
        });
    }

    /**
     * As with books, a "note" that is not an object (a note that does not exist) leaves the data
     * null.
     */
    public ReturnMessage<ReadNoteOutput> read(String sid, int snid) {
        HttpResponseResult response = null;
        try {
            response = HttpUtil.doGET(getUrl("api/v1/note/item-" + snid + "/read?sid=" + sid));
        } catch (MalformedURLException e) {
            return new ReturnMessage<>(ServerParameter.STATUS_CONNECT_ERROR, e.toString());
        }
        return readResponse(TAG, response, obj -> {
            // optJSONObject gives null both for a missing key and for a value of another type.
            JSONObject jsonNoteObj = obj.optJSONObject("note");
            if (jsonNoteObj == null) {
                return null;
            }
            ReadNoteOutput note = new ReadNoteOutput();
            convertNote(jsonNoteObj, note);
            note.setAuthority(jsonNoteObj.optInt("authority"));
            return note;
        });
    }

    /**
     * Makes a note in book sbid together with its first page.
     */
    public ReturnMessage<NoteAddOutput> mk(String sid, String note_name, String color, int sbid) {
        // mk and mk_only differ only in the path; add builds the same body and parses the same
        // reply for both.
        return add(getUrl("api/v1/note/mk?sid=" + sid), note_name, color, sbid);
    }

    /**
     * Makes a note in book sbid without a page.
     */
    public ReturnMessage<NoteAddOutput> mk_only(String sid, String note_name, String color, int sbid) {
        return add(getUrl("api/v1/note/mk/note_only?sid=" + sid), note_name, color, sbid);
    }

    private ReturnMessage<NoteAddOutput> add(String url, String note_name, String color, int sbid) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("note_name", note_name);
        params.put("color", color);
        params.put("book_id", sbid);

        // The sid travels in the URL here, while edit, rm, move and sort put it in the body.
        HttpResponseResult response = HttpUtil.doMultiPartPost(url, params);
        return readResponse(TAG, response, obj -> {
            NoteAddOutput output = new NoteAddOutput();
            // optInt reads a missing id as 0, e.g. a reply without page_id yields page id 0.
            output.setNote_id(obj.optInt("note_id"));
            output.setPage_id(obj.optInt("page_id"));
            return output;
        });
    }

    /**
     * A null name or color is left out of the request.
     */
    public ReturnMessage<?> edit(String sid, int snid, String note_name, String color) {
        HashMap<String, Object> params = new HashMap<>();
        // Unlike mk, the sid goes in the multipart body and the note id appears both in the path
        // and in the body.
        params.put("sid", sid);
        params.put("note_id", snid);
        params.put("note_name", note_name);
        params.put("color", color);
        return readResponse(TAG, HttpUtil.doMultiPartPost(getUrl("api/v1/note/item-" + snid + "/edit"), params), null);
    }

    /**
     * Moves the note to the trash.
     */
    public ReturnMessage<?> rm(String sid, int snid) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("sid", sid);
        params.put("note_id", snid);
        // rm, clear_trash, move and sort use doPost, whereas the create and edit calls use
        // doMultiPartPost.
        return readResponse(TAG, HttpUtil.doPost(getUrl("api/v1/note/item-" + snid + "/rm"), params), null);
    }

    public ReturnMessage<?> clear_trash(String sid) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("sid", sid);
        return readResponse(TAG, HttpUtil.doPost(getUrl("api/v1/note/trash/clear"), params), null);
    }

    /**
     * Moves note snid into book sbid.
     */
    public ReturnMessage<?> move(String sid, int snid, int sbid) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("sid", sid);
        params.put("note_id", snid);
        params.put("book_id", sbid);
        return readResponse(TAG, HttpUtil.doPost(getUrl("api/v1/note/item-" + snid + "/move"), params), null);
    }

    /**
     * Entry i goes out as note_sort[i][note_id] and note_sort[i][sort].
     */
    public ReturnMessage<?> sort(String sid, ArrayList<SortInput> list) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("sid", sid);
        // An empty list sends only the sid.
        for (int i = 0; i < list.size(); i++) {
            params.put("note_sort[" + i + "][note_id]", list.get(i).getId());
            params.put("note_sort[" + i + "][sort]", list.get(i).getSort());
        }
        return readResponse(TAG, HttpUtil.doPost(getUrl("api/v1/note/sort"), params), null);
    }

    /**
     * A missing or bad time reads as 0, so the times are never null.
     */
    private void convertNote(JSONObject jsonNoteObj, DumpNoteMetaOutput note) {
        note.setNote_id(jsonNoteObj.optInt("note_id"));
        note.setNote_name(jsonNoteObj.optString("note_name"));
        note.setCreator(jsonNoteObj.optString("creator"));
        note.setNote_type(jsonNoteObj.optInt("note_type"));
        note.setDefault_page_type(jsonNoteObj.optInt("default_page_type"));
        // Only the value 1 counts as default; 0, 2 or a missing field give false.
        note.setIs_default(jsonNoteObj.optInt("is_default") == 1);
        note.setCreate_time(parseTime(jsonNoteObj, "create_time"));
        note.setUpdate_time(parseTime(jsonNoteObj, "update_time"));
        note.setPage_number(jsonNoteObj.optInt("page_number"));
        note.setColor(jsonNoteObj.optString("color"));
        note.setBook_id(jsonNoteObj.optInt("book_id"));
        note.setBook_name(jsonNoteObj.optString("book_name"));
        note.setSort(jsonNoteObj.optInt("sort"));
        note.setVer(jsonNoteObj.optInt("ver"));
        // A missing enabled counts as 1, so notes from replies without the field stay enabled.
        note.setEnable(jsonNoteObj.optInt("enabled", 1));
    }

    private long parseTime(JSONObject obj, String key) {
        try {
            // optString gives "" for a missing key, which sdf.parse rejects with ParseException,
            // so the time becomes 0.
            return sdf.parse(obj.optString(key)).getTime();
        } catch (ParseException e) {
            Log.e(TAG, key + ": " + e.toString());
            return 0;
        }
    }
}
