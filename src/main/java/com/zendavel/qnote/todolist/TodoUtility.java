package com.zendavel.qnote.todolist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zendavel.qnote.DataBase.DBInsertAPI;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.R;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.sync.SyncParameter;
import com.zendavel.qnote.utility.DomBuilder;
import com.zendavel.qnote.utility.PageInfoData;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Adds a task to the default task page and ticks tasks of the to-do list. Each change writes the
 * to-do row and the task's checkbox in the page content, then queues the task sync action: SYNC_ACTION_ADD_TASK
 * for a new task, SYNC_ACTION_CHECK_TASK for a tick. Both carry the task id.
 */
public class TodoUtility {
	
	/**
	 * Asks for the task text. Blank text adds nothing.
	 */
	public static void addTask(final Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		final EditText edittext = new EditText(context);
		
		edittext.setHint(R.string.add_task_message);
		dialog.setTitle(context.getResources().getString(R.string.add_task_title));
		dialog.setView(edittext);
		dialog.setPositiveButton(context.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String desc = edittext.getText().toString().trim();
				if (!desc.equals("")) {
					AddTaskMachine addMachine = new AddTaskMachine(context, desc);
					addMachine.execute();
				}
			}
		});
		dialog.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Canceled.
			}
		});
		dialog.show();
		edittext.requestFocus();
	}
	
	/**
	 * The caller has already flipped the item, so the new state is the opposite of what the
	 * checkbox shows. A task without an id cannot be matched in the page and is left alone.
	 */
	public static void checkTask(Context context, CheckBox checkBox, int pageCID, String taskID) {
		if (taskID == null)
			return;
		boolean bComplete = !checkBox.isChecked();
		checkBox.setChecked(bComplete);
		
		CheckTaskMachine checkMachine = new CheckTaskMachine(context, pageCID, taskID, bComplete);
		checkMachine.execute();
	}
	
	/**
	 * Steps: insert the to-do row, append the checkbox to the default task page, queue SYNC_ACTION_ADD_TASK.
	 */
	private static class AddTaskMachine extends AsyncTask<Object, Object, Object> {
		
		Context m_context = null;
		String mDesc = null;
		ProgressDialog mDialog = null;
		
		public AddTaskMachine(Context context, String desc) {
			m_context = context;
			mDesc = desc;
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			GlobalSettingsApplication loginInfo = (GlobalSettingsApplication) ((Activity) m_context).getApplication();
			int cpid = DBUtilityAP.getDefaultTaskClientPageID(m_context, loginInfo.getSettingID());
			if (cpid < 0)
				return null;
			
			String taskID = String.valueOf(new Date().getTime());
			
			ContentValues cv = new ContentValues();
			cv.put("todo_page_id", cpid);
			cv.put("todo_description", mDesc);
			cv.put("todo_is_complete", "0");
			cv.put("todo_task_id", taskID);
			cv.put("todo_start_time", 0);
			cv.put("todo_end_time", 0);
			cv.put("todo_check_update", 1);
			DBInsertAPI.insertTag(m_context, cv, true);
			
			contentAddTask(m_context, cpid, taskID, mDesc);
			
			QNoteSyncMachine2.addSyncAction(m_context, "-1", taskID, SyncParameter.SYNC_ACTION_ADD_TASK, -1, -1);
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			mDialog.dismiss();
		}
		
		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
		}
	}
	
	/**
	 * Steps: update the to-do row, rewrite the checkbox in its page, queue SYNC_ACTION_CHECK_TASK.
	 */
	private static class CheckTaskMachine extends AsyncTask<Object, Object, Object> {
		
		Context m_context = null;
		int cpid = -1;
		String mTaskID = null;
		boolean bComplete = false;
		
		public CheckTaskMachine(Context context, int pageCID, String taskID, boolean complete) {
			m_context = context;
			cpid = pageCID;
			mTaskID = taskID;
			bComplete = complete;
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			ContentValues cv = new ContentValues();
			cv.put("todo_is_complete", bComplete ? "1" : "0");
			if (DBUtilityAP.updateToDoByTaskID(m_context, cv, mTaskID, cpid, true) > 0) {
				contentCheckTask(m_context, cpid, mTaskID, bComplete);
				
				QNoteSyncMachine2.addSyncAction(m_context, mTaskID, mTaskID, SyncParameter.SYNC_ACTION_CHECK_TASK, -1, -1);
			}
			return null;
		}
	}
	
	/**
	 * Appends a div holding the task's checkbox to the page body, in the form the sync gives
	 * server tasks. An empty page starts from an empty body; an unparsable one is left untouched.
	 */
	private static void contentAddTask(Context context, int cpid, String taskID, String desc) {
		Cursor pgCur = DBUtilityAP.queryPageByPageCID(context, cpid);
		PageInfoData pgInfo = new PageInfoData(pgCur);
		pgCur.close();
		
		String content = pgInfo.getPageContent();
		if (content == null || content.trim().equals(""))
			content = "<body></body>";
		
		DomBuilder domBuilder = new DomBuilder();
		Document doc = domBuilder.domBuildFromContent(content);
		if (doc != null) {
			NodeList bodyNodeList = doc.getElementsByTagName("body");
			if (bodyNodeList.getLength() > 0) {
				Node inputNode = domBuilder.createNewElementAndSet(doc, "input", null);
				domBuilder.setAttribute(inputNode, "type", "checkbox");
				domBuilder.setAttribute(inputNode, "task_id", taskID);
				domBuilder.setAttribute(inputNode, "class", "regular-checkbox big-checkbox");
				domBuilder.setAttribute(inputNode, "disabled", "disabled");
				inputNode.setTextContent(desc);
				
				Node divNode = domBuilder.createNewElementAndSet(doc, "div", null);
				divNode.appendChild(inputNode);
				bodyNodeList.item(0).appendChild(divNode);
			}
			
			pgInfo.setPageContent(domBuilder.domtoString(doc));
			DBUtilityAP.updatePageByCID(context, pgInfo, true);
		}
	}
	
	/**
	 * Sets or removes the checked attribute of every checkbox of the page carrying this task id.
	 */
	private static void contentCheckTask(Context context, int cpid, String taskID, boolean bComplete) {
		Cursor pgCur = DBUtilityAP.queryPageByPageCID(context, cpid);
		if (pgCur.getCount() == 0) {
			pgCur.close();
			return;
		}
		PageInfoData pgInfo = new PageInfoData(pgCur);
		pgCur.close();
		
		String content = pgInfo.getPageContent();
		if (content == null)
			return;
		
		DomBuilder domBuilder = new DomBuilder();
		Document doc = domBuilder.domBuildFromContent(content);
		if (doc != null) {
			NodeList inputList = doc.getElementsByTagName("input");
			for (int i = 0; i < inputList.getLength(); i++) {
				Element input = (Element) inputList.item(i);
				if (taskID.equals(input.getAttribute("task_id"))) {
					if (bComplete)
						domBuilder.setAttribute(input, "checked", "checked");
					else
						input.removeAttribute("checked");
				}
			}
			
			pgInfo.setPageContent(domBuilder.domtoString(doc));
			DBUtilityAP.updatePageByCID(context, pgInfo, true);
		}
	}
}
