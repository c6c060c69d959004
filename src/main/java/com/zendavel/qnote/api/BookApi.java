/*
 * Wraps the server's book endpoints, posting to book/mk, mk/book_only, an item's edit path (used
 * by both edit and share), rm and sort, and getting list and read. Each public method builds a
 * parameter map, sends it through HttpUtil to a path that getUrl joins onto the server base, and
 * turns the reply into a ReturnMessage. The connect-error status passes through with the body as
 * its message; otherwise the body is parsed as JSON and prepareResponse copies status, message and
 * ver. The post methods turn an empty body or bad JSON into status -1, while get_list and read
 * throw IllegalStateException on bad JSON. The private converters map list and read JSON into
 * output models, parsing times with the shared sdf pattern.
 */
package com.zendavel.qnote.api;

import android.util.Log;

import com.zendavel.qnote.api.model.BookAddOutput;
import com.zendavel.qnote.api.model.BookEditInput;
import com.zendavel.qnote.api.model.CoAuthor;
import com.zendavel.qnote.api.model.GetBookListOutput;
import com.zendavel.qnote.api.model.GetBookListOutputNote;
import com.zendavel.qnote.api.model.HttpResponseResult;
import com.zendavel.qnote.api.model.ReadBookOutput;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own beyond TAG; the server base comes from BaseApi, and every call takes
 * the session id sid as an argument.
 */
public class BookApi extends BaseApi {

    /**
     * Log tag for JSON failures in the post methods; mk and mk_only log their raw replies under
     * the literal BookApi instead.
     */
    private final String TAG = "BOOK_API";

    /**
     * host is the base that getUrl prefixes to paths such as api/v1/book/list by plain
     * concatenation, so it must end with a slash for the joined URL to be well formed.
     */
    public BookApi(String host) {
        super(host);
    }

    /**
     * Posts book_name as multipart to book/mk, with sid in the query string. Unlike
     * BaseApi.readResponse, it always attaches a BookAddOutput, which is filled with ids and names
     * only when status is OK and left at its defaults otherwise, so callers must check getStatus
     * before trusting the data.
     */
    public ReturnMessage<BookAddOutput> mk(String sid, String book_name) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // A null name leaves the field out of the form rather than sending an empty value.
        if (book_name != null) {
            params.put("book_name", book_name);
        }

        HttpResponseResult response = HttpUtil.doMultiPartPost(getUrl("api/v1/book/mk?sid=" + sid), params);
        ReturnMessage message;
        // The connect-error status is checked first because its content is error text, not JSON;
        // an all-blank body then gives -1 before parsing is tried.
        if (response.getStatus() == ServerParameter.STATUS_CONNECT_ERROR) {
            message = new ReturnMessage<>(response.getStatus(), response.getContent());
        } else if (response.getContent().trim().equals("")) {
            message = new ReturnMessage<>(-1, "response empty");
        } else {
            try {
                Log.v("BookApi", response.toString());
                JSONObject obj = new JSONObject(response.getContent());
                BookAddOutput bkOutput = new BookAddOutput();
                // optInt yields 0 for a missing or non-numeric field, and optString yields the
                // empty string for a missing one.
                if (obj.optInt("status") == ServerParameter.STATUS_OK) {
                    bkOutput.setBook_id(obj.optInt("book_id"));
                    bkOutput.setBook_name(obj.optString("book_name"));
                    bkOutput.setNote_id(obj.optInt("note_id"));
                    bkOutput.setNote_name(obj.optString("note_name"));
                    bkOutput.setPage_id(obj.optInt("page_id"));
                    bkOutput.setPage_name(obj.optString("page_name"));
                }
                // prepareResponse builds the message from the same object, so status, message and
                // ver come from the reply and the data is set afterwards.
                message = prepareResponse(obj);
                message.setData(bkOutput);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
                // Malformed JSON becomes status -1 with the exception text as its message,
                // matching the empty-body case.
                message = new ReturnMessage<>(-1, e.toString());
            }
        }
        return message;
    }

    /**
     * Same flow and output fields as mk, but posts to book/mk/book_only; note and page fields stay
     * 0 or empty if the reply omits them.
     */
    public ReturnMessage<BookAddOutput> mk_only(String sid, String book_name) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        if (book_name != null) {
            params.put("book_name", book_name);
        }
        HttpResponseResult response = HttpUtil.doMultiPartPost(getUrl("api/v1/book/mk/book_only?sid=" + sid), params);
        ReturnMessage message;
        if (response.getStatus() == ServerParameter.STATUS_CONNECT_ERROR) {
            message = new ReturnMessage<>(response.getStatus(), response.getContent());
        } else if (response.getContent().trim().equals("")) {
            message = new ReturnMessage<>(-1, "response empty");
        } else {
            try {
                Log.v("BookApi", response.toString());
                JSONObject obj = new JSONObject(response.getContent());
                BookAddOutput bkOutput = new BookAddOutput();
                if (obj.optInt("status") == ServerParameter.STATUS_OK) {
                    bkOutput.setBook_id(obj.optInt("book_id"));
                    bkOutput.setBook_name(obj.optString("book_name"));
                    bkOutput.setNote_id(obj.optInt("note_id"));
                    bkOutput.setNote_name(obj.optString("note_name"));
                    bkOutput.setPage_id(obj.optInt("page_id"));
                    bkOutput.setPage_name(obj.optString("page_name"));
                }
                message = prepareResponse(obj);
                message.setData(bkOutput);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
                message = new ReturnMessage<>(-1, e.toString());
            }
        }
        return message;
    }

    /**
     * Posts sid, book_id and, when set, book_name to the book's edit path; no data is read from
     * the reply, so only status, message and ver come back. bkInupt must not be null, since its
     * name is read at once.
     */
    public ReturnMessage edit(String sid, int sbid, BookEditInput bkInupt) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("sid", sid);
        params.put("book_id", sbid);
        if (bkInupt.getBook_name() != null) {
            params.put("book_name", bkInupt.getBook_name());
        }

        // sbid appears both in the path item-<sbid> and as the book_id field.
        HttpResponseResult response = HttpUtil.doMultiPartPost(getUrl("api/v1/book/item-" + sbid + "/edit"), params);
        ReturnMessage message;
        if (response.getStatus() == ServerParameter.STATUS_CONNECT_ERROR) {
            message = new ReturnMessage<>(response.getStatus(), response.getContent());
        } else if (response.getContent().trim().equals("")) {
            message = new ReturnMessage<>(-1, "response empty");
        } else {
            try {
                JSONObject obj = new JSONObject(response.getContent());
                message = prepareResponse(obj);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
                message = new ReturnMessage<>(-1, e.toString());
            }
        }
        return message;
    }


    /**
     * Posts to the same edit path as edit but never sends book_name, so renaming and sharing go
     * out as separate requests.
     */
    public ReturnMessage share(String sid, int sbid, BookEditInput bkInupt) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("sid", sid);
        params.put("book_id", sbid);

        // A null list sends no coauthor fields at all, while an empty list sends
        // coauthor_list=false, so the two cases reach the server as different forms.
        if (bkInupt.getCoauthor_list() != null){
            List<CoAuthor> list = bkInupt.getCoauthor_list();

            for(int i=0 ; i< list.size() ; i++){
                CoAuthor coauthor = list.get(i);
                // Entries are flattened into indexed keys: with two coauthors the form holds
                // coauthor_list[0][login_id], coauthor_list[0][share_type],
                // coauthor_list[1][login_id] and coauthor_list[1][share_type], and login_id takes
                // the CoAuthor's user name.
                params.put("coauthor_list["+i+"][login_id]", coauthor.getUser_name());
                params.put("coauthor_list["+i+"][share_type]", coauthor.getShareType());
            }

            if(list.size() <=0)
                params.put("coauthor_list", "false");
        }

        HttpResponseResult response = HttpUtil.doMultiPartPost(getUrl("api/v1/book/item-" + sbid + "/edit"), params);
        ReturnMessage message;
        if (response.getStatus() == ServerParameter.STATUS_CONNECT_ERROR) {
            message = new ReturnMessage<>(response.getStatus(), response.getContent());
        } else if (response.getContent().trim().equals("")) {
            message = new ReturnMessage<>(-1, "response empty");
        } else {
            try {
                JSONObject obj = new JSONObject(response.getContent());
                message = prepareResponse(obj);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
                message = new ReturnMessage<>(-1, e.toString());
            }
        }
        return message;
    }

    /**
     * Uses doPost rather than the multipart post, with sid and book_id in the form and sbid in the
     * path item-<sbid>/rm; only the envelope is read.
     */
    public ReturnMessage rm(String sid, int sbid) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("sid", sid);
        params.put("book_id", sbid);


        HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/book/item-" + sbid + "/rm"), params);
        ReturnMessage message;
        if (response.getStatus() == ServerParameter.STATUS_CONNECT_ERROR) {
            message = new ReturnMessage<>(response.getStatus(), response.getContent());
        } else if (response.getContent().trim().equals("")) {
            message = new ReturnMessage<>(-1, "response empty");
        } else {
            try {
                JSONObject obj = new JSONObject(response.getContent());
                message = prepareResponse(obj);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
                message = new ReturnMessage<>(-1, e.toString());
            }
        }
        return message;
    }

    /**
     * GETs book/list with sid in the query and converts each entry of book_list in order. A
     * missing book_list, or a missing required string field in any book or note, throws
     * JSONException, which is rethrown as IllegalStateException carrying the full response text
     * instead of returning -1.
     */
    public ReturnMessage<List<GetBookListOutput>> get_list(String sid) {
        HttpResponseResult response = null;
        try {
            response = HttpUtil.doGET(getUrl("api/v1/book/list?sid=" + sid));
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }
        ReturnMessage message;
        if (response.getStatus() == ServerParameter.STATUS_CONNECT_ERROR) {
            message = new ReturnMessage<>(response.getStatus(), response.getContent());
        } else {
            try {
                JSONObject obj = new JSONObject(response.getContent());
                message = prepareResponse(obj);
                if (message.getStatus() == ServerParameter.STATUS_OK) {
                    JSONArray array = obj.getJSONArray("book_list");
                    List<GetBookListOutput> books = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonBookObj = array.getJSONObject(i);
                        GetBookListOutput book = convertGetBookList(jsonBookObj);
                        books.add(book);
                    }
                    message.setData(books);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                throw new IllegalStateException("not valid json response:\n" + response, e);
            }
        }
        return message;
    }


    /**
     * GETs the book's read path with sid in the query. When status is OK, the book field becomes a
     * ReadBookOutput; bad JSON or an unparsable time throws IllegalStateException rather than
     * returning an error message.
     */
    public ReturnMessage<ReadBookOutput> read(String sid, int bookid) {
        HttpResponseResult response = null;
        try {
            response = HttpUtil.doGET(getUrl("api/v1/book/item-" + bookid + "/read?sid=" + sid));
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }
        ReturnMessage message;
        // Only a 404 and HttpUtil status -2 get their own message. Other HTTP errors fall through
        // to JSON parsing.
        if (response != null && response.getStatus() == 404) {
            message = new ReturnMessage<>(404, "page not found");
        } else if (response != null && response.getStatus() == ServerParameter.STATUS_CONNECT_ERROR) {
            message = new ReturnMessage<>(response.getStatus(), response.getContent());
        } else {
            try {
                JSONObject obj = new JSONObject(response.getContent());
                message = prepareResponse(obj);
                if (message.getStatus() == ServerParameter.STATUS_OK) {
                    // If book arrives as a JSON array, the data is left null even though status is
                    // OK; only the object form is converted.
                    JSONArray ary = obj.optJSONArray("book");
                    if (ary == null) {
                        JSONObject jsonBookObj = obj.getJSONObject("book");
                        ReadBookOutput book;
                        try {
                            book = conertReadBook(jsonBookObj);
                        } catch (ParseException e) {
                            // Wraps the date failure in an unchecked exception with the response
                            // text in its message, since the method declares no checked
                            // exceptions.
                            throw new IllegalStateException("error when parsing date from json below\n" + response, e);
                        }
                        message.setData(book);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                throw new IllegalStateException("not valid json response:\n" + response, e);
            }
        }
        return message;
    }

    /**
     * Reads book_name, color, create_time, update_time, creator and coauthor_list with get calls,
     * so any of them missing throws JSONException; the numeric fields use optInt and default to 0.
     * Times are parsed with sdf (pattern yyyy-MM-dd HH:mm:ss, in the default time zone) and stored
     * as epoch milliseconds.
     */
    private ReadBookOutput conertReadBook(JSONObject jsonBookObj) throws JSONException, ParseException {
        ReadBookOutput output = new ReadBookOutput();
        output.setBook_id(jsonBookObj.optInt("book_id"));
        output.setBook_name(jsonBookObj.getString("book_name"));
        output.setColor(jsonBookObj.getString("color"));
        output.setCreate_time(sdf.parse(jsonBookObj.getString("create_time")).getTime());
        output.setUpdate_time(sdf.parse(jsonBookObj.getString("update_time")).getTime());
        output.setCreator(jsonBookObj.getString("creator"));
        // Only the value 1 counts as default; 0, a missing field or any other number gives false.
        output.setIs_default(jsonBookObj.optInt("is_default") == 1);
        output.setSort(jsonBookObj.optInt("sort"));
        output.setAuthority(jsonBookObj.optInt("authority"));
        // coauthor_list is required; an empty array gives an empty list, never null.
        JSONArray array = jsonBookObj.getJSONArray("coauthor_list");
        List<CoAuthor> coAuthorList = new ArrayList<>();

        // CoAuthor
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonCoAuthorObj = array.getJSONObject(i);
            CoAuthor coAuthor = new CoAuthor();
            coAuthor.setUser_name(jsonCoAuthorObj.optString("login_id"));
            // A missing share_type reads as 0 and a missing login_id as the empty string.
            coAuthor.setShareType(jsonCoAuthorObj.optInt("share_type"));
            coAuthorList.add(coAuthor);
        }
        output.setCoAuthorList(coAuthorList);
        return output;
    }

    /**
     * Builds one list entry with its coauthors and notes. Unlike conertReadBook, a bad create_time
     * or update_time is only printed and leaves that time unset, while missing string fields,
     * coauthor_list or note_list still throw JSONException.
     */
    private GetBookListOutput convertGetBookList(JSONObject jsonBookObj) throws JSONException {
        GetBookListOutput book = new GetBookListOutput();

        book.setBook_id(jsonBookObj.optInt("book_id"));
        book.setBook_name(jsonBookObj.getString("book_name"));
        book.setAuthority(jsonBookObj.optInt("authority"));
        book.setColor(jsonBookObj.getString("color"));

        // Each time is parsed in its own try, so a bad create_time does not stop update_time from
        // being read.
        try {
            book.setCreate_time(sdf.parse(jsonBookObj.getString("create_time")).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            book.setUpdate_time(sdf.parse(jsonBookObj.getString("update_time")).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        book.setCreator(jsonBookObj.getString("creator"));
        book.setIs_default(jsonBookObj.optInt("is_default") == 1);
        book.setSort(jsonBookObj.optInt("sort"));
        book.setAuthority(jsonBookObj.optInt("authority"));
        // book_type, ver, coauthor_count and the enabled key are read with optInt, so absent
        // values become 0.
        book.setBook_type(jsonBookObj.optInt("book_type"));
        book.setVer(jsonBookObj.optInt("ver"));
        book.setCoauthor_count(jsonBookObj.optInt("coauthor_count"));

        JSONArray array = jsonBookObj.getJSONArray("coauthor_list");
        List<CoAuthor> coAuthorList = new ArrayList<CoAuthor>();
        for (int j = 0; j < array.length(); j++) {
            JSONObject jsonCoAuthorObj = array.getJSONObject(j);
            CoAuthor coAuthor = new CoAuthor();
            coAuthor.setUser_name(jsonCoAuthorObj.optString("login_id"));
            coAuthor.setShareType(jsonCoAuthorObj.optInt("share_type"));
            coAuthorList.add(coAuthor);
        }
        book.setCoAuthorList(coAuthorList);

        book.setEnable(jsonBookObj.optInt("enabled"));

        // note_list is required even for a book with no notes, and its entries keep the server's
        // order.
        JSONArray jsonNotes = jsonBookObj.getJSONArray("note_list");
        List<GetBookListOutputNote> notes = new ArrayList<GetBookListOutputNote>();
        for (int j = 0; j < jsonNotes.length(); j++) {
            JSONObject jsonNoteObj = jsonNotes.getJSONObject(j);
            GetBookListOutputNote note = convertNote(jsonNoteObj);
            notes.add(note);
        }
        book.setNote_list(notes);
        return book;
    }

    /**
     * Maps one note. note_name, creator, color and book_name throw JSONException when absent, and
     * times follow the same print-and-skip rule as convertGetBookList.
     */
    private GetBookListOutputNote convertNote(JSONObject jsonNoteObj) throws JSONException {
        GetBookListOutputNote note = new GetBookListOutputNote();

        note.setNote_id(jsonNoteObj.optInt("note_id"));
        note.setNote_name(jsonNoteObj.getString("note_name"));

        note.setCreator(jsonNoteObj.getString("creator"));

        note.setShare_type(jsonNoteObj.optInt("share_type"));
        note.setNote_type(jsonNoteObj.optInt("note_type"));
        note.setDefault_page_type(jsonNoteObj.optInt("default_page_type"));
        note.setIs_default(jsonNoteObj.optInt("is_default") == 1);
        try {
            note.setCreate_time(sdf.parse(jsonNoteObj.getString("create_time")).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            note.setUpdate_time(sdf.parse(jsonNoteObj.getString("update_time")).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        note.setPage_number(jsonNoteObj.optInt("page_number"));
        note.setColor(jsonNoteObj.getString("color"));
        note.setBook_id(jsonNoteObj.optInt("book_id"));
        note.setBook_name(jsonNoteObj.getString("book_name"));
        note.setSort(jsonNoteObj.optInt("sort"));
        return note;
    }

    /**
     * Posts sid plus two indexed keys per entry to book/sort with doPost. For ids 7 and 3 with
     * sorts 1 and 2, the form holds book_sort[0][book_id]=7, book_sort[0][sort]=1,
     * book_sort[1][book_id]=3 and book_sort[1][sort]=2. An empty list sends only sid, and a null
     * list throws before any request.
     */
    public ReturnMessage<?> sort(String sid, ArrayList<SortInput> list) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("sid", sid);

        for (int i = 0; i < list.size(); i++) {
            params.put("book_sort[" + i + "][book_id]", list.get(i).getId());
            params.put("book_sort[" + i + "][sort]", list.get(i).getSort());
        }

        HttpResponseResult response = HttpUtil.doPost(getUrl("api/v1/book/sort"), params);

        ReturnMessage message;
        if (response.getStatus() == ServerParameter.STATUS_CONNECT_ERROR) {
            message = new ReturnMessage<>(response.getStatus(), response.getContent());
        } else if (response.getContent().trim().equals("")) {
            message = new ReturnMessage<>(-1, "response empty");
        } else {
            try {
                JSONObject obj = new JSONObject(response.getContent());
                message = prepareResponse(obj);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
                message = new ReturnMessage<>(-1, e.toString());
            }
        }
        return message;
    }
}
