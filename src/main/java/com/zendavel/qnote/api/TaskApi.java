/*
 * Wraps the task endpoints. list reads tasks grouped by the page that holds them. mk, set and edit
 * each build a form and post it through the shared taskSet helper, which parses the reply into a
 * TaskSetOutput. Every method gets its URL from getUrl and passes the HttpUtil reply, with a
 * parser lambda, to readResponse. mk sends task_id as a form field, while set and edit put it in
 * the URL path. The session id travels in the query string for GET and in the form for POST.
 */
package com.zendavel.qnote.api;

import com.zendavel.qnote.api.model.GetTaskListOutput;
import com.zendavel.qnote.api.model.HttpResponseResult;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.model.TaskOutput;
import com.zendavel.qnote.api.model.TaskSetOutput;
import com.zendavel.qnote.api.util.HttpUtil;
import com.zendavel.qnote.utility.ServerParameter;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task endpoints. Tasks live in pages; mk, set and edit answer with the page that holds the task
 * and its new version. is_done is sent as 1 or 0. HttpUtil status -2 is passed through with its
 * content as the message; an empty body or bad JSON gives -1.
 */
public class TaskApi extends BaseApi {

    /**
     * Label handed to readResponse with every reply of this class.
     */
    private final String TAG = "TASK_API";

    public TaskApi(String host) {
        super(host);
    }

    /**
     * The tasks of every page that has some, grouped by page.
     */
    public ReturnMessage<List<GetTaskListOutput>> list(String sid) {
        HttpResponseResult response = null;
        try {
            response = HttpUtil.doGET(getUrl("api/v1/task/list?sid=" + sid));
        } catch (MalformedURLException e) {
            // A bad URL ends the call here with STATUS_CONNECT_ERROR and the exception text as the
            // message.
            return new ReturnMessage<>(ServerParameter.STATUS_CONNECT_ERROR, e.toString());
        }
        return readResponse(TAG, response, obj -> {
            // Unlike the opt lookups below, getJSONArray throws if task_list is missing or is not
            // an array, so the parse fails instead of giving an empty list.
            JSONArray array = obj.getJSONArray("task_list");
            List<GetTaskListOutput> pages = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonPageObj = array.getJSONObject(i);
                GetTaskListOutput page = new GetTaskListOutput();
                page.setBook_id(jsonPageObj.optInt("book_id"));
                page.setNote_id(jsonPageObj.optInt("note_id"));
                page.setPage_id(jsonPageObj.optInt("page_id"));
                page.setPage_name(jsonPageObj.optString("page_name"));
                List<TaskOutput> tasks = new ArrayList<>();
                // A page whose inner task_list is absent gets an empty task list, because the null
                // check sits in the loop condition.
                JSONArray jsonTasks = jsonPageObj.optJSONArray("task_list");
                for (int j = 0; jsonTasks != null && j < jsonTasks.length(); j++) {
                    JSONObject jsonTaskObj = jsonTasks.getJSONObject(j);
                    TaskOutput task = new TaskOutput();
                    // Task ids stay strings here as in the requests, since mk sends the client's
                    // own id.
                    task.setTaskID(jsonTaskObj.optString("task_id"));
                    task.setDescription(jsonTaskObj.optString("description"));
                    // A number is taken as it is; true or false read as 1 or 0.
                    task.setIs_done(jsonTaskObj.optInt("is_done", jsonTaskObj.optBoolean("is_done") ? 1 : 0));
                    tasks.add(task);
                }
                page.setTask_list(tasks);
                pages.add(page);
            }
            return pages;
        });
    }

    /**
     * Adds a task, with the client-made id task_id, to the default task page.
     */
    public ReturnMessage<TaskSetOutput> mk(String sid, String task_id, String description, boolean is_done) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("sid", sid);
        params.put("task_id", task_id);
        params.put("description", description);
        params.put("is_done", is_done ? 1 : 0);
        return taskSet(getUrl("api/v1/task/mk"), params);
    }

    /**
     * Changes only the done flag. The task is named in the URL path, so task_id is not sent as a
     * field.
     */
    public ReturnMessage<TaskSetOutput> set(String sid, String task_id, boolean is_done) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("sid", sid);
        params.put("is_done", is_done ? 1 : 0);
        return taskSet(getUrl("api/v1/task/item-" + task_id + "/set"), params);
    }

    /**
     * Sends both the done flag and the description on every call.
     */
    public ReturnMessage<TaskSetOutput> edit(String sid, String task_id, boolean is_done, String description) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("sid", sid);
        params.put("is_done", is_done ? 1 : 0);
        params.put("description", description);
        return taskSet(getUrl("api/v1/task/item-" + task_id + "/edit"), params);
    }

    /**
     * Shared by mk, set and edit. It posts params to url and reads the ids of the holding book,
     * note and page, the task id and ver. A missing number reads as 0 through optInt, and a
     * missing task_id reads as "".
     */
    private ReturnMessage<TaskSetOutput> taskSet(String url, HashMap<String, Object> params) {
        HttpResponseResult response = HttpUtil.doPost(url, params);
        return readResponse(TAG, response, obj -> {
            TaskSetOutput output = new TaskSetOutput();
            output.setBook_id(obj.optInt("book_id"));
            output.setNote_id(obj.optInt("note_id"));
            output.setPage_id(obj.optInt("page_id"));
            output.setTask_id(obj.optString("task_id"));
            output.setVer(obj.optInt("ver"));
            return output;
        });
    }
}
