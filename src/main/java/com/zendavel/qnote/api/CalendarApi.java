/*
 * Wraps the server's calendar endpoints for creating and editing an entry and for listing entries
 * by date range or by month. Each public method builds a parameter map keyed by the server's field
 * names, posts it as multipart form data to a path resolved by the inherited getUrl, and maps the
 * reply into a ReturnMessage. A connection error is passed back with the transport's content as
 * its text. Otherwise the body is parsed as JSON, prepareResponse supplies the status, and the
 * typed payload is built only when that status equals STATUS_OK; the two query methods attach an
 * empty list on other statuses. Any JSON failure becomes status -1 carrying the exception text.
 */
package com.zendavel.qnote.api;

import android.util.Log;

import com.zendavel.qnote.api.model.CalendarQueryInput;
import com.zendavel.qnote.api.model.CalendarQueryOutput;
import com.zendavel.qnote.api.model.CalendarSetInput;
import com.zendavel.qnote.api.model.CalendarSetOutput;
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

public class CalendarApi extends BaseApi {
    private final String TAG = "CALENDAR_API";

    public CalendarApi(String host) {
        super(host);
    }

    /**
     * Creates a calendar entry from the input. calendar_id, description and start time are always
     * put in the map, while end time is put only when it is set.
     */
    public ReturnMessage<CalendarSetOutput> mk(String sid, CalendarSetInput input) {

        String apiString = "api/v1/calendar/mk";

        HashMap<String, Object> params = new HashMap<>();
        params.put("sid", sid);

        params.put("calendar_id", input.getCalendar_id());
        params.put("description", input.getDesc());
        // The boolean goes over the wire as the literal strings TRUE or FALSE, not as a JSON or
        // numeric boolean.
        params.put("all_day", input.getAll_day() ? "TRUE" : "FALSE");

        params.put("start_time", input.getStart_date());
        // A null end date leaves the key out entirely rather than sending an empty value.
        if (input.getEnd_date() != null) {
            params.put("end_time", input.getEnd_date());
        }

        ReturnMessage<CalendarSetOutput> message = null;
        HttpResponseResult response = HttpUtil.doMultiPartPost(getUrl(apiString), params);
        // On a connection error no parsing is attempted; the transport's content becomes the
        // message text as is.
        if (response.getStatus() == ServerParameter.STATUS_CONNECT_ERROR){
            message = new ReturnMessage<>(response.getStatus(), response.getContent());
        }else {
            JSONObject obj;
            try {
                // There is no blank-body check here, so an empty or non-JSON body throws
                // JSONException and ends in the -1 message below.
                obj = new JSONObject(response.getContent());
                message = prepareResponse(obj);
                if (message.getStatus() == ServerParameter.STATUS_OK) {
                    CalendarSetOutput output = new CalendarSetOutput();
                    // The opt getters return 0 or an empty string for absent keys, so a successful
                    // reply missing an id yields 0 instead of failing.
                    output.setBook_id(obj.optInt("book_id"));
                    output.setNote_id(obj.optInt("note_id"));
                    output.setPage_id(obj.optInt("page_id"));
                    output.setCalendar_id(obj.optString("calendar_id"));
                    output.setVer(obj.optInt("ver"));
                    message.setData(output);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // The -1 message replaces anything prepareResponse may already have produced.
                message = new ReturnMessage<>(-1, e.toString());
            }
        }
        return message;
    }

    /**
     * Updates an existing entry with the same body as mk, except that calendar_id goes into the
     * path instead of the parameters. For example, id 42 gives api/v1/calendar/item-42/edit. Reply
     * handling matches mk.
     */
    public ReturnMessage<CalendarSetOutput> edit(String sid, CalendarSetInput input) {

        String apiString = "api/v1/calendar/item-" + input.getCalendar_id() + "/edit";

        HashMap<String, Object> params = new HashMap<>();
        params.put("sid", sid);

        params.put("description", input.getDesc());
        params.put("all_day", input.getAll_day() ? "TRUE" : "FALSE");

        params.put("start_time", input.getStart_date());
        if (input.getEnd_date() != null) {
            params.put("end_time", input.getEnd_date());
        }

        ReturnMessage<CalendarSetOutput> message = null;
        HttpResponseResult response = HttpUtil.doMultiPartPost(getUrl(apiString), params);
        if (response.getStatus() == ServerParameter.STATUS_CONNECT_ERROR){
            message = new ReturnMessage<>(response.getStatus(), response.getContent());
        }else {
            JSONObject obj;
            try {
                obj = new JSONObject(response.getContent());
                message = prepareResponse(obj);
                // The output is read exactly as in mk, so absent fields become 0 or an empty
                // string.
                if (message.getStatus() == ServerParameter.STATUS_OK) {
                    CalendarSetOutput output = new CalendarSetOutput();
                    output.setBook_id(obj.optInt("book_id"));
                    output.setNote_id(obj.optInt("note_id"));
                    output.setPage_id(obj.optInt("page_id"));
                    output.setCalendar_id(obj.optString("calendar_id"));
                    output.setVer(obj.optInt("ver"));
                    message.setData(output);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                message = new ReturnMessage<>(-1, e.toString());
            }
        }
        return message;
    }

    /**
     * Lists entries between start_date and end_date, which are always sent. book_id, note_id and
     * tag_name narrow the search only when they are non-null.
     */
    public ReturnMessage<List<CalendarQueryOutput>> query(String sid, CalendarQueryInput cqInput) {
        String apiString = "api/v1/calendar/query";

        HashMap<String, Object> params = new HashMap<>();
        params.put("sid", sid);
        params.put("start_date", cqInput.getStart_date());
        params.put("end_date", cqInput.getEnd_date());

        if (cqInput.getBook_id() != null) {
            params.put("book_id", cqInput.getBook_id());
        }

        if (cqInput.getNote_id() != null) {
            params.put("note_id", cqInput.getNote_id());
        }

        if (cqInput.getTag_name() != null) {
            params.put("tag_name", cqInput.getTag_name());
        }

        ReturnMessage<List<CalendarQueryOutput>> message = null;
        HttpResponseResult response = HttpUtil.doMultiPartPost(getUrl(apiString), params);
        if (response.getStatus() == ServerParameter.STATUS_CONNECT_ERROR) {
            message = new ReturnMessage<>(response.getStatus(), response.getContent());
        } else {
            JSONObject obj;
            // A body that is empty or only whitespace is reported as -1 "response empty" before
            // any JSON parsing.
            if (response.getContent().trim().equals("")) {
                message = new ReturnMessage<>(-1, "response empty");
            } else {
                try {
                    obj = new JSONObject(response.getContent());
                    message = prepareResponse(obj);
                    // The list is created before the status check, so a non-OK reply still carries
                    // an empty, non-null list.
                    List<CalendarQueryOutput> cqList = new ArrayList<>();
                    if (message.getStatus() == ServerParameter.STATUS_OK) {
                        // getJSONArray throws when calendar_list is missing, and a malformed
                        // element throws inside convertCalendarQueryResult. Either way the whole
                        // list is dropped and the catch returns -1.
                        JSONArray array = obj.getJSONArray("calendar_list");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject cqObj = array.getJSONObject(i);
                            CalendarQueryOutput cqOutput = convertCalendarQueryResult(cqObj);
                            cqList.add(cqOutput);
                        }
                    }
                    message.setData(cqList);
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                    message = new ReturnMessage<>(-1, e.toString());
                }
            }
        }

        return message;
    }

    /**
     * Uses the same filters and reply handling as query, but the period comes from the path
     * instead of date parameters. year and month are concatenated without padding or range checks,
     * so month 7 gives .../calendar/<year>/7.
     */
    public ReturnMessage<List<CalendarQueryOutput>> query_by_month(String sid, CalendarQueryInput cqInput, int year, int month) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("sid", sid);

        if (cqInput.getBook_id() != null) {
            params.put("book_id", cqInput.getBook_id());
        }

        if (cqInput.getNote_id() != null) {
            params.put("note_id", cqInput.getNote_id());
        }

        if (cqInput.getTag_name() != null) {
            params.put("tag_name", cqInput.getTag_name());
        }

        String apiString = "api/v1/calendar/" + year + "/" + month;

        ReturnMessage<List<CalendarQueryOutput>> message = null;
        HttpResponseResult response = HttpUtil.doMultiPartPost(getUrl(apiString), params);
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
                    List<CalendarQueryOutput> cqList = new ArrayList<>();
                    if (message.getStatus() == ServerParameter.STATUS_OK) {
                        JSONArray array = obj.getJSONArray("calendar_list");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject cqObj = array.getJSONObject(i);
                            CalendarQueryOutput cqOutput = convertCalendarQueryResult(cqObj);
                            cqList.add(cqOutput);
                        }
                    }
                    message.setData(cqList);
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                    message = new ReturnMessage<>(-1, e.toString());
                }
            }
        }

        return message;
    }

    /**
     * Maps one calendar_list element. Ids fall back to 0. start_time and end_time are parsed with
     * the inherited sdf and stored as their getTime value.
     */
    private CalendarQueryOutput convertCalendarQueryResult(JSONObject jsonCalendarObj) throws JSONException {
        CalendarQueryOutput cq = new CalendarQueryOutput();
        cq.setBook_id(jsonCalendarObj.optInt("book_id"));
        cq.setNote_id(jsonCalendarObj.optInt("note_id"));
        cq.setPage_id(jsonCalendarObj.optInt("page_id"));

        try {
            // An unparseable time only prints a stack trace and leaves that setter uncalled. A
            // missing key, by contrast, throws JSONException out to the query method.
            cq.setStart_time(sdf.parse(jsonCalendarObj.getString("start_time")).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            cq.setEnd_time(sdf.parse(jsonCalendarObj.getString("end_time")).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // description and color use getString, so an element lacking either fails the whole query
        // with -1.
        cq.setDescription(jsonCalendarObj.getString("description"));
        cq.setColor(jsonCalendarObj.getString("color"));
        cq.setCalendar_id(jsonCalendarObj.optString("calendar_id"));
        // all_day counts as true only for a positive integer; a missing, zero or non-numeric value
        // reads as false.
        cq.setAll_day(jsonCalendarObj.optInt("all_day") > 0 );
        return cq;
    }

}
