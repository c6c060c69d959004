/*
 * Keeps a local content-provider database and a remote note server in step for books, notes,
 * pages, tags, calendar entries, tasks and attachments. Each sync method gets the application
 * object from an Activity or Service context, calls one server API with the session id, and on
 * STATUS_OK writes the result through DBUtilityAP. Many downloads use a check-update sweep: reset
 * a flag to 0 on every row, set it to 1 on each row the server returns, then delete rows still at
 * 0. syncAction queues a SyncActionAsyncTask on a one-thread executor, which dispatches the action
 * code to one of these methods and posts the resulting status to a Handler. The static
 * synchronized methods share the class lock, and pageMetaFromServer shares pgInfo, syncPageID and
 * versionHandler with setVerSetting and getPageInfo.
 */
package com.zendavel.qnote.sync;

import android.app.Activity;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.google.analytics.tracking.android.MapBuilder;
import com.zendavel.qnote.DataBase.DBInsertAPI;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.R;
import com.zendavel.qnote.api.BookApi;
import com.zendavel.qnote.api.CalendarApi;
import com.zendavel.qnote.api.DumpApi;
import com.zendavel.qnote.api.LangApi;
import com.zendavel.qnote.api.NoteApi;
import com.zendavel.qnote.api.PageApi;
import com.zendavel.qnote.api.SysApi;
import com.zendavel.qnote.api.TagApi;
import com.zendavel.qnote.api.TaskApi;
import com.zendavel.qnote.api.UserApi;
import com.zendavel.qnote.api.model.AttachFileOutput;
import com.zendavel.qnote.api.model.BookAddOutput;
import com.zendavel.qnote.api.model.BookEditInput;
import com.zendavel.qnote.api.model.CalendarQueryInput;
import com.zendavel.qnote.api.model.CalendarQueryOutput;
import com.zendavel.qnote.api.model.CalendarSetInput;
import com.zendavel.qnote.api.model.CalendarSetOutput;
import com.zendavel.qnote.api.model.CoAuthor;
import com.zendavel.qnote.api.model.DumpBookMetaOutput;
import com.zendavel.qnote.api.model.DumpNoteMetaOutput;
import com.zendavel.qnote.api.model.DumpPageMetaOutput;
import com.zendavel.qnote.api.model.FileOutput;
import com.zendavel.qnote.api.model.GetBookListOutput;
import com.zendavel.qnote.api.model.GetDumpMetaOutput;
import com.zendavel.qnote.api.model.GetNoteListOutput;
import com.zendavel.qnote.api.model.GetPageListOutput;
import com.zendavel.qnote.api.model.GetPageListTagOutput;
import com.zendavel.qnote.api.model.GetSysInfoOutput;
import com.zendavel.qnote.api.model.GetSysNetworkOutput;
import com.zendavel.qnote.api.model.GetTagListOutput;
import com.zendavel.qnote.api.model.GetTagPageOutput;
import com.zendavel.qnote.api.model.GetTaskListOutput;
import com.zendavel.qnote.api.model.NoteAddOutput;
import com.zendavel.qnote.api.model.PageAddInput;
import com.zendavel.qnote.api.model.PageAddOutput;
import com.zendavel.qnote.api.model.PageEditInput;
import com.zendavel.qnote.api.model.PageEditOutput;
import com.zendavel.qnote.api.model.ReadPageOutput;
import com.zendavel.qnote.api.model.ReturnMessage;
import com.zendavel.qnote.api.model.SortInput;
import com.zendavel.qnote.api.model.TaskOutput;
import com.zendavel.qnote.api.model.TaskSetOutput;
import com.zendavel.qnote.api.model.User;
import com.zendavel.qnote.api.util.HttpUtil;
import com.zendavel.qnote.media.FileUtility;
import com.zendavel.qnote.utility.Authority;
import com.zendavel.qnote.utility.BookInfoData;
import com.zendavel.qnote.utility.DomBuilder;
import com.zendavel.qnote.utility.LocaleUtility;
import com.zendavel.qnote.utility.NoteInfoData;
import com.zendavel.qnote.utility.PageInfoData;
import com.zendavel.qnote.utility.Parameter;
import com.zendavel.qnote.utility.ServerParameter;
import com.zendavel.qnote.utility.TagInfoData;
import com.zendavel.qnote.utility.VersionUtility;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class QNoteSyncMachine2 {
	/**
	 * Log tag used for the status, error and collision messages written by this class and its
	 * async task.
	 */
	private static String TAG = "QNoteSyncMachine2";
	/**
	 * Client page id that pageMetaFromServer watches. When a synced page with this id changes
	 * version, versionHandler receives an empty Message. The check requires syncPageID >= 0, so
	 * the default of -1 never matches. It is set together with versionHandler through
	 * setVerSetting.
	 */
	private static int syncPageID = -1;
	/**
	 * Receiver of the page-changed signal sent at the end of pageMetaFromServer. While it is null
	 * no signal is sent, even if syncPageID matches.
	 */
	private static Handler versionHandler = null;
	/**
	 * The PageInfoData last built by pageMetaFromServer, returned by getPageInfo. Each page sync
	 * overwrites it, including pages skipped later because their book or note is missing, so it
	 * holds whichever page was processed last.
	 */
	private static PageInfoData pgInfo=null;
	/**
	 * A single worker thread, so tasks started through syncAction run one at a time in the order
	 * they were submitted. The class-level synchronized methods serialize them a second time
	 * against direct callers on other threads.
	 */
	private static ExecutorService SYNC_TASK_EXECUTOR = Executors.newFixedThreadPool(1);
	private static long TEN_MB_IN_BYTE = 1048576L;
	
	/**
	 * Asks the server for its system info using the current session id. On success it saves the
	 * reported server version in the settings row, where pageMetaFromServer later reads it to
	 * decide whether to take public links. Returns the raw server status code, and settings are
	 * written only on STATUS_OK.
	 */
	public static synchronized int loginUser(Context context) {
		GlobalSettingsApplication loginInfo=null;
		try {
			// The context is cast to Activity first. On ClassCastException it is cast to Service
			// instead, so any other Context subclass throws ClassCastException out of the second
			// cast. Every method below gets its login state this way.
			loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
		} catch (ClassCastException e) {
			loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
		}
		// When SSL is enabled (stored as the string "1"), the configured port is pushed into
		// HttpUtil before the first request, so the SysApi call below already uses it.
		if(loginInfo.getUseSSL().equals("1"))
			HttpUtil.setSSL_port(loginInfo.getPortNum());
		SysApi sysApi = new SysApi(loginInfo.getHost());
		ReturnMessage<GetSysInfoOutput> infoMsg = sysApi.info(
				loginInfo.getUser_2().getSid());
		int retVal = infoMsg.getStatus();
		
		if (retVal == ServerParameter.STATUS_OK) {
            ContentValues cv = new ContentValues();
            cv.put("Settings_NoteStation_Ver",
            		infoMsg.getData().getVersion());
            DBUtilityAP.updateSettings(context, loginInfo.getSettingID(), cv);
        }
		
		return retVal;
	}
	
	/**
	 * Runs a full incremental sync in two phases. The fetch phase requests users, tags, the dump
	 * meta changed since the last sync, and, unless the dump returned an empty page list, calendar
	 * entries and the task list. Any failed request returns its status at once, before anything is
	 * written, so a failed fetch leaves the database untouched. The apply phase then writes
	 * members, books, notes, pages, tags, calendar entries and tasks in that order, re-reads the
	 * default task and calendar pages, records the sync time and notifies every table.
	 */
	public static synchronized int loginDumpMeta(Context context, Handler syncHandler) {
		Log.d("TEST_SAVE", "[QNoteSyncMachine2] - inside loginDumpMeta");
        GlobalSettingsApplication loginInfo = null;
        // -100 is returned unchanged only when there is no logged-in user. In that case no request
        // is made and the apply phase is skipped, because it needs STATUS_OK.
        int retVal = -100;
        List<User> userList = null;
        List<GetTagListOutput> tagList = null;
        GetDumpMetaOutput meta = null;
        List<CalendarQueryOutput> cList = null;
        List<GetTaskListOutput> taskList = null;
        long start_time = -1;
        long end_time = -1;
        // Stays -1 when the dump carries no page list at all. The later test is dumpPageCount !=
        // 0, so calendar, tasks and default pages are handled for a null list (-1) and for a
        // non-empty one (for example 3), but skipped when the server returns an empty list (0).
        int dumpPageCount = -1;
        
        try {
        	loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
        	loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        
        long lastSyncTime = DBUtilityAP.queryLastSyncTime(context, 
    			loginInfo.getSettingID()) / 1000;

        Log.d(TAG, "lastSyncTime = " + lastSyncTime);
        
        if (loginInfo != null) {
        	User user = loginInfo.getUser_2();

        	if (user != null) {
                // get User List
                if (syncHandler != null) {
                    // Each phase posts a localized status string with what = SYNC_STATUS_UPDATE so
                    // the UI can show progress. A null handler skips the message, not the work.
                    String status = context.getResources().getString(R.string.get_user);
                    Message msg = new Message();
                    msg.what = Parameter.SYNC_STATUS_UPDATE;
                    msg.obj = status;
                    syncHandler.sendMessage(msg);
                }
                UserApi userApi = new UserApi(loginInfo.getHost());
                ReturnMessage<List<User>> userMsg = userApi.list(user.getSid());
                retVal = userMsg.getStatus();
                // Returning here leaves lastSyncTime unchanged, so the next run asks the server
                // for the same range of changes again.
                if (retVal != ServerParameter.STATUS_OK) {
        			Log.w(TAG, "Share Member List error status = " + userMsg.getStatus()
        						+ ", msg = " + userMsg.getMessage());
        			return retVal;
        		}
                userList = userMsg.getData();
                
                // get Tag List
                if (syncHandler != null) {
                    String status = context.getResources().getString(R.string.get_tag);
                    Message msg = new Message();
                    msg.what = Parameter.SYNC_STATUS_UPDATE;
                    msg.obj = status;
                    syncHandler.sendMessage(msg);
                }
                TagApi tagApi = new TagApi(loginInfo.getHost());
                ReturnMessage<List<GetTagListOutput>> tagMsg = tagApi.list(user.getSid());
                retVal = tagMsg.getStatus();
                if (retVal != ServerParameter.STATUS_OK) {
        			Log.w(TAG, "TAG List error status = " + tagMsg.getStatus()
        						+ ", msg = " + tagMsg.getMessage());
        			return retVal;
        		}
                tagList = tagMsg.getData();

                // get Dump meta
                if (syncHandler != null) {
                    String status = context.getResources().getString(R.string.get_notes);
                    Message msg = new Message();
                    msg.what = Parameter.SYNC_STATUS_UPDATE;
                    msg.obj = status;
                    syncHandler.sendMessage(msg);
                }
                DumpApi dumpApi = new DumpApi(loginInfo.getHost());
                // dump_meta returns only the books, notes and pages changed since lastSyncTime,
                // including entries flagged as disabled, which the meta helpers delete locally.
                ReturnMessage<GetDumpMetaOutput> message = dumpApi.dump_meta(
        				user.getSid(), lastSyncTime);
                retVal = message.getStatus();
                if (retVal != ServerParameter.STATUS_OK) {
        			Log.w(TAG, "Dump Meta error status = " + message.getStatus()
        						+ ", msg = " + message.getMessage());
        			return retVal;
        		}
                meta = message.getData();
                if (meta.getPageList() != null) {
                	dumpPageCount = meta.getPageList().size();
                }
                if (dumpPageCount!=0) {
                	// get Calendar
                	if (syncHandler != null) {
                        String status = context.getResources().getString(R.string.get_calendar);
                        Message msg = new Message();
                        msg.what = Parameter.SYNC_STATUS_UPDATE;
                        msg.obj = status;
                        syncHandler.sendMessage(msg);
                    }
                	
                	CalendarApi cApi = new CalendarApi(loginInfo.getHost());
    				CalendarQueryInput cqInput = new CalendarQueryInput();
                	// The format and the Calendar use the default locale and time zone, so the
                	// query window is computed in device-local days.
                	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = new Date();
                    Calendar calendar = Calendar.getInstance();
                    
                    // query from three months before today to three months after today
                    calendar.setTime(date);
                    // The window runs from three months before now to three months after now.
                    // Calendar.add clamps the day of month, so from the 31st of a month the start
                    // lands on the last day of the shorter target month.
                    calendar.add(Calendar.MONTH, -3);
                    String start_date = sdf.format(calendar.getTime());
                    start_time = calendar.getTime().getTime();
                    calendar.setTime(date);
                    calendar.add(Calendar.MONTH, 3);
                    String end_date = sdf.format(calendar.getTime());
                    end_time = calendar.getTime().getTime();
                	
    				cqInput.setStart_date(start_date);
                    cqInput.setEnd_date(end_date);
                    ReturnMessage<List<CalendarQueryOutput>> calMsg = cApi.query(user.getSid(),
                		cqInput);
                    
                    retVal = calMsg.getStatus();
                    if (retVal != ServerParameter.STATUS_OK) {
            			Log.w(TAG, "getCalendar error status = " + calMsg.getStatus()
            					+ ", msg = " + calMsg.getMessage());
            			return retVal;
            		}
                    cList = calMsg.getData();
                    
                    // get Task
                	if (syncHandler != null) {
                        String status = context.getResources().getString(R.string.get_task);
                        Message msg = new Message();
                        msg.what = Parameter.SYNC_STATUS_UPDATE;
                        msg.obj = status;
                        syncHandler.sendMessage(msg);
                    }
                	TaskApi taskApi = new TaskApi(loginInfo.getHost());
                	ReturnMessage<List<GetTaskListOutput>> taskMsg = taskApi.list(user.getSid());
                	retVal = taskMsg.getStatus();
                	if (retVal != ServerParameter.STATUS_OK) {
            			Log.w(TAG, "TASK List error status = " + taskMsg.getStatus()
            					+ ", msg = " + taskMsg.getMessage());
            			return retVal;
            		}
                	taskList = taskMsg.getData();
                }
            }
        }

        // update DB
        if (retVal == ServerParameter.STATUS_OK) {
            // The apply phase runs only when the last request succeeded. retVal holds the status
            // of the final fetch made, because each earlier failure has already returned.
            if (userList != null) {
                if (syncHandler != null) {
                    String status = context.getResources().getString(R.string.update_user);
                    Message msg = new Message();
                    msg.what = Parameter.SYNC_STATUS_UPDATE;
                    msg.obj = status;
                    syncHandler.sendMessage(msg);
                }
                // Every user yields exactly one row, so counter always equals i here and the array
                // is filled without gaps.
                ContentValues[] cvList = new ContentValues[userList.size()];
                int counter = 0;
                for (int i = 0; i < userList.size(); ++i) {
                    User tempUser = userList.get(i);
                    ContentValues cv = new ContentValues();
                    cv.put("share_member_name",
                    		tempUser.getUser_name());
                    cv.put("share_uid",
                    		tempUser.getUid());
                    cv.put("share_setting_id",
                    		loginInfo.getSettingID());
                    cvList[counter++] = cv;
                }
                // Share members are replaced outright, deleted and then bulk-inserted. This must
                // happen before the book meta below, because bookMetaFromServer resolves co-author
                // user ids by looking up share members by user name.
                DBUtilityAP.deleteShareMember(context, loginInfo.getSettingID());
                DBUtilityAP.bulkInsertShareMember(context, cvList);
            }
            
            // Books are applied first, then notes, then pages. noteMetaFromServer skips a note
            // whose book is not stored locally, and pageMetaFromServer skips a page whose book or
            // note is missing, so any other order would drop children whose parents arrive in the
            // same dump.
            if (meta!=null) {
            	 // book
                List<DumpBookMetaOutput> bookList = meta.getBookList();
                if (bookList!=null) {
                	for (int i = 0; i < bookList.size(); ++i) {
                    	if (syncHandler != null) {
                            // The counter is zero-based, so the first of five books shows "0/5".
                            String status = context.getResources().getString(R.string.update_book) + "\n" +
                            		i + "/" + bookList.size() + " ...";
                            Message msg = new Message();
                            msg.what = Parameter.SYNC_STATUS_UPDATE;
                            msg.obj = status;
                            syncHandler.sendMessage(msg);
                        }
        	        	DumpBookMetaOutput book = bookList.get(i);
        	        	bookMetaFromServer(book, context);
        	        }
                }
                
                // note
                List<DumpNoteMetaOutput> noteList = meta.getNoteList();
                if (noteList!=null) {
                	for (int i = 0; i < noteList.size(); ++i) {
                    	if (syncHandler != null) {
                            String status = context.getResources().getString(R.string.update_note) + "\n" +
                            		i + "/" + noteList.size() + " ...";
                            Message msg = new Message();
                            msg.what = Parameter.SYNC_STATUS_UPDATE;
                            msg.obj = status;
                            syncHandler.sendMessage(msg);
                        }
        	        	DumpNoteMetaOutput note = noteList.get(i);
        	        	noteMetaFromServer(note, context);
        	        }
                }
                
                // page
                List<DumpPageMetaOutput> pageList = meta.getPageList();
                if (pageList!=null) {
                	for (int i = 0; i < pageList.size(); ++i) {
                    	if (syncHandler != null) {
                            String status = context.getResources().getString(R.string.update_page) + "\n" + 
                            		i + "/" + pageList.size() + " ...";
                            Message msg = new Message();
                            msg.what = Parameter.SYNC_STATUS_UPDATE;
                            msg.obj = status;
                            syncHandler.sendMessage(msg);
                        }
        	        	DumpPageMetaOutput page = pageList.get(i);
        	        	pageMetaFromServer(page, context);
        	        }
                	
                	// The widget's page URI is notified once after all pages, not once per page.
                	context.getContentResolver().notifyChange(QNoteProvider.uriPageTableForWidget, null);
                }
            }
        	
        	if (tagList != null) {
        		Log.d("TEST_SAVE", "[QNoteSyncMachine2] - taglist not null and update all tag");
                // Tag sweep: every tag of this setting is reset to tag_check_update 0, each
                // returned tag is written with 1, and deleteAllNonUpdateTag removes the tags the
                // server no longer lists.
                DBUtilityAP.updateAllTagCheckUpdate(context, 
                		loginInfo.getSettingID(), 0);
                for (int i = 0; i < tagList.size(); ++i) {
                	if (syncHandler != null) {
                        String status = context.getResources().getString(R.string.update_tag) + "\n" +
                        		i + "/" + tagList.size() + " ...";
                        Message msg = new Message();
                        msg.what = Parameter.SYNC_STATUS_UPDATE;
                        msg.obj = status;
                        syncHandler.sendMessage(msg);
                    }
                    GetTagListOutput tag = tagList.get(i);
                    ContentValues cv = new ContentValues();
                    // The server can return an empty tag name, which is stored as a single space
                    // instead.
                    if (tag.getTag_name().equals("")) {
                    	cv.put("tag_name", " ");
                    } else {
                    	cv.put("tag_name", tag.getTag_name());
                    }
                    cv.put("st_id", tag.getTag_id());
                    cv.put("tag_setting_id", loginInfo.getSettingID());
                    cv.put("tag_check_update", 1);
                    cv.put("tag_user_id", tag.getTag_user_id());
                    // Update-then-insert: updateTagBySID returns the number of rows it changed, so
                    // 0 or less means no row with this server id exists for the setting and a new
                    // one is inserted. After the write, getTagPageList rebuilds this tag's page
                    // links with bNotify false, which needs the pages applied above to resolve
                    // client page ids.
                    if (DBUtilityAP.updateTagBySID(context, tag.getTag_id(), loginInfo.getSettingID(), cv) <= 0) {
                    	// Tag not exists and need to insert
                    	DBUtilityAP.insertTag(context, cv);
                    }
                    
                    // request page list for each tag
                    getTagPageList(context, tag.getTag_id(), false, null);
                }
                
                // Tags not marked during the loop are removed, and a single uriTag notification
                // covers all the per-tag map changes made above.
                DBUtilityAP.deleteAllNonUpdateTag(context, 
                		loginInfo.getSettingID());
                context.getContentResolver().notifyChange(QNoteProvider.uriTag, null);
        	}
        	
			// Calendar entries are applied only when the query ran, since only then are both
			// window bounds set to positive millisecond values.
			if (cList != null && start_time > 0 && end_time > 0) {
                DBUtilityAP.updateTimeCalendarCheckUpdate(context, 
                		0, start_time, end_time, loginInfo.getSettingID());
                for (int i = 0; i < cList.size(); ++i) {
                	if (syncHandler != null) {
                        String status = context.getResources().getString(R.string.update_calendar) + "\n" + 
                        		i + "/" + cList.size() + " ...";
                        Message msg = new Message();
                        msg.what = Parameter.SYNC_STATUS_UPDATE;
                        msg.obj = status;
                        syncHandler.sendMessage(msg);
                    }
                    CalendarQueryOutput cqOutput = cList.get(i);
                    String[] projection = new String[1];
                    projection[0] = "cp_id";
                    // Each entry is attached to its page by the page's client id. An entry whose
                    // page is not stored locally is not written.
                    Cursor cur = DBUtilityAP.queryPageByPageSID(context, 
                    		cqOutput.getPage_id(), loginInfo.getSettingID(), projection);
                    if (cur.getCount() > 0) {
                    	int cpid = DBUtilityAP.getFieldID(cur, "cp_id");
                    	ContentValues cv = new ContentValues();
                        cv.put("pageid", cpid);
                        cv.put("starttime", cqOutput.getStart_time());
                        cv.put("endtime", cqOutput.getEnd_time());
                        cv.put("descript", cqOutput.getDescription());
                        cv.put("c_calendar_id", cqOutput.getCalendar_id());
                        cv.put("c_all_day", cqOutput.getAll_day()?1:0);
                        cv.put("c_check_update", 1);
                        // The update is keyed by both calendar id and client page id. When no row
                        // matches, a new one is inserted, with the last argument false as in the
                        // other inserts here.
                        if (DBUtilityAP.updateCalendarByCalID(context, cv, 
                        		cqOutput.getCalendar_id(), cpid) <= 0) {
                        	DBUtilityAP.insertCalendar(context, cv, false);
                        }
                    }
                    cur.close();
                }
                // Deletes every calendar row of the setting still flagged 0, which after the
                // windowed reset means entries inside the six-month window that the server did not
                // return.
                DBUtilityAP.deleteAllNonUpdateCalendar(context, 
                		loginInfo.getSettingID());
            }

			if (taskList != null) {
                DBUtilityAP.updateAllTodoCheckUpdate(context, 
                		loginInfo.getSettingID(), 0);
                for (int i = 0; i < taskList.size(); ++i) {
                	if (syncHandler != null) {
                        String status = context.getResources().getString(R.string.update_task) + "\n" +
                        		i + "/" + taskList.size() + " ...";
                        Message msg = new Message();
                        msg.what = Parameter.SYNC_STATUS_UPDATE;
                        msg.obj = status;
                        syncHandler.sendMessage(msg);
                    }
                    GetTaskListOutput task = taskList.get(i);
                    String[] projection = new String[1];
                    projection[0] = "cp_id";
                    Cursor pgCur = DBUtilityAP.queryPageByPageSID(context,
							task.getPage_id().intValue(), loginInfo.getSettingID(), projection);
                    
                    if (pgCur.getCount() > 0) {
                    	int cpid = DBUtilityAP.getFieldID(pgCur, "cp_id");

                    	List<TaskOutput> list = task.getTask_list();
                    	// One server page can carry several tasks. Each one is matched by task id
                    	// and client page id and inserted when the update changes no rows.
                    	for (int j = 0; j < list.size(); ++j) {
                    		TaskOutput output = list.get(j);
                    		ContentValues cv = new ContentValues();
                    		cv.put("todo_page_id", cpid);
                    		cv.put("todo_is_complete", output.getIs_done());
                    		cv.put("todo_description", output.getDescription());
                    		cv.put("todo_task_id", output.getTaskID());
                    		cv.put("todo_check_update", 1);
                    		if (DBUtilityAP.updateToDoByTaskID(context, cv, output.getTaskID(),
                    				cpid, false) <= 0) {
                    			DBInsertAPI.insertTag(context, cv, false);
                    		}
                    	}
                    }
                    
                    pgCur.close();
                }
                DBUtilityAP.deleteAllNonUpdateTodo(context,
						loginInfo.getSettingID());
            }
            
            // Gated by the same page-count test as the calendar and task fetch. The default task
            // and default calendar pages are re-read in full with readPage, which stores their
            // content as well as their meta, but only when the stored server page id is positive.
            if (dumpPageCount!=0) {
            	// read default task page
            	int task_spid = DBUtilityAP.getDefaultTaskServerPageID(context, loginInfo.getSettingID());
            	if (task_spid > 0) {
            		if (syncHandler != null) {
        	        	String status = context.getResources().getString(R.string.update_default_task);
        	        	Message msg = new Message();
            			msg.what = Parameter.SYNC_STATUS_UPDATE;
            			msg.obj = status;
            			syncHandler.sendMessage(msg);
            		}
            		readPage(context, false, task_spid, null);
            	}
            
        		// read default calendar page
        		int calendar_spid = DBUtilityAP.getDefaultCalendarServerPageID(context, loginInfo.getSettingID());
        		if (calendar_spid > 0) {
            		if (syncHandler != null) {
        	        	String status = context.getResources().getString(R.string.update_default_calendar);
        	        	Message msg = new Message();
            			msg.what = Parameter.SYNC_STATUS_UPDATE;
            			msg.obj = status;
            			syncHandler.sendMessage(msg);
            		}
            		readPage(context, false, calendar_spid, null);
        		}
            }
            
            // The new sync time is written only after every apply step, so a crash or an early
            // return before this point makes the next run fetch the same changes again.
            long currentTime = new Date().getTime();
			DBUtilityAP.updateLastSyncTime(context, loginInfo.getSettingID(), currentTime);
        
            notifyAllTable(context);
        }
        
        return retVal;
    }
	
	/**
	 * Replaces the local book list of the current setting with the server's. Every book is reset
	 * to 0, each returned book is written through bookMetaFromServer, which marks it updated or
	 * deletes it if disabled, and books still at 0 are then deleted. Returns the server status,
	 * and the tables are notified only when bNotify is true.
	 */
	public static synchronized int getBooks(Context context, boolean bNotify, Handler syncHandler) {
        GlobalSettingsApplication loginInfo;
        try {
        	loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
        	loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
		if (syncHandler != null) {
	        String status = context.getResources().getString(R.string.now_updating)
	        		+ " " + context.getResources().getString(R.string.book_list);
	        Message msg = new Message();
			msg.what = Parameter.SYNC_STATUS_UPDATE;
			msg.obj = status;
			syncHandler.sendMessage(msg);
		}
		
        BookApi bookApi = new BookApi(loginInfo.getHost());
        ReturnMessage<List<GetBookListOutput>> bookMsg = bookApi.get_list(
        		loginInfo.getUser_2().getSid());
        
        int retVal = bookMsg.getStatus();
        if (retVal == ServerParameter.STATUS_OK) {
        	// The reset and the later delete both depend on STATUS_OK, so a failed request leaves
        	// the local books as they were.
        	DBUtilityAP.updateAllBooksCheckUpdate(context, loginInfo.getSettingID(), 0);
            List<GetBookListOutput> books = bookMsg.getData();
            for(int i = 0; i < books.size(); ++i) {
            	GetBookListOutput book = books.get(i);
    	        bookMetaFromServer(book, context);
    	    }
        }

        if (retVal == ServerParameter.STATUS_OK) {
        	DBUtilityAP.deleteAllNonUpdateBook(context, loginInfo.getSettingID());
            if (bNotify)
                notifyAllTable(context);
        }
        
        return retVal;
    }
	
	/**
	 * Refreshes the notes of one book, given by its server id sbid, with the same reset, write and
	 * delete sweep, scoped by the book's client id cbid. For each returned note it also calls
	 * getPages, so one call refreshes the book's whole note and page tree. Java monitors are
	 * reentrant, so this nested synchronized call does not block.
	 */
	public static synchronized int getNotes(Context context, int sbid, boolean bNotify, Handler syncHandler) {
        GlobalSettingsApplication loginInfo;
        try {
        	loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
        	loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        // The book's client id comes from the local row, because the check-update reset and delete
        // below are keyed by client book id.
        Cursor cur = DBUtilityAP.queryBookByBookSID(context, sbid, loginInfo.getSettingID());
        int cbid = DBUtilityAP.getFieldID(cur, "cb_id");
        int bookType = DBUtilityAP.getFieldID(cur, "book_type");
        if (bookType == ServerParameter.BOOK_TYPE_SYSTEM)
        	context.getResources().getString(R.string.system_book);
        else
        	DBUtilityAP.getFieldText(cur, "book_name");
        
		if (syncHandler != null) {
	        String status = context.getResources().getString(R.string.now_updating)
	        		+ " " + context.getResources().getString(R.string.note_list);
	        Message msg = new Message();
			msg.what = Parameter.SYNC_STATUS_UPDATE;
			msg.obj = status;
			syncHandler.sendMessage(msg);
		}
        cur.close();
		
        NoteApi noteApi = new NoteApi(loginInfo.getHost());
        ReturnMessage<List<GetNoteListOutput>> noteMsg = noteApi.get_list(
        		loginInfo.getUser_2().getSid(), sbid);
        
        int retVal = noteMsg.getStatus();
        if (retVal == ServerParameter.STATUS_OK) {
	        // Only notes of this client book are reset, so notes in other books are not touched by
	        // this sweep.
	        DBUtilityAP.updateAllNotesCheckUpdate(context, cbid, loginInfo.getSettingID(), 0);
	        List<GetNoteListOutput> notes = noteMsg.getData();
	        for(int i = 0; i < notes.size(); ++i) {
	        	GetNoteListOutput note = notes.get(i);
		        noteMetaFromServer(note, context);
		        // The nested call passes bNotify false and no handler, so only this method's own
		        // notification fires and per-page progress is not shown.
		        getPages(context, note.getNote_id(), false, null);
		    }
        }
        
        if (retVal == ServerParameter.STATUS_OK) {
	        DBUtilityAP.deleteAllNonUpdateNote(context, cbid, loginInfo.getSettingID());
	        if (bNotify)
	            notifyAllTable(context);
        }
        
        return retVal;
    }

    /**
     * Refreshes the pages of one note, given by its server id snid, with the same sweep scoped by
     * the note's client id cnid. Each returned page goes through pageMetaFromServer, which stores
     * meta but no content for list outputs.
     */
    public static synchronized int getPages(Context context, int snid, boolean bNotify, Handler syncHandler) {
        GlobalSettingsApplication loginInfo;
        try {
        	loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
        } catch (ClassCastException e) {
        	loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
        }
        Cursor cur = DBUtilityAP.queryNoteByNoteSID(context, snid, loginInfo.getSettingID());
        int cnid = DBUtilityAP.getFieldID(cur, "cn_id");
        int noteType = DBUtilityAP.getFieldID(cur, "note_type");
        if (noteType == ServerParameter.NOTE_TYPE_COLLISION)
        	context.getResources().getString(R.string.conflicted_note);
        else if (noteType == ServerParameter.NOTE_TYPE_TRASH)
        	context.getResources().getString(R.string.trash_note);
        else
        	DBUtilityAP.getFieldText(cur, "note_name");
        
		if (syncHandler != null) {
	        String status = context.getResources().getString(R.string.now_updating)
	        		+ " " + context.getResources().getString(R.string.page_list);
	        Message msg = new Message();
			msg.what = Parameter.SYNC_STATUS_UPDATE;
			msg.obj = status;
			syncHandler.sendMessage(msg);
		}
        cur.close();
        
        PageApi pageApi = new PageApi(loginInfo.getHost());
        ReturnMessage<List<GetPageListOutput>> pageMsg = pageApi.get_list(
        		loginInfo.getUser_2().getSid(), snid);

        int retVal = pageMsg.getStatus();
        if (retVal == ServerParameter.STATUS_OK) {
	        // The reset is scoped to this client note, so the final delete removes only pages of
	        // this note that the server no longer lists.
	        DBUtilityAP.updateAllPagesCheckUpdate(context, cnid, loginInfo.getSettingID(), 0);
	        List<GetPageListOutput> pages = pageMsg.getData();
	        for(int i = 0; i < pages.size(); ++i) {
	        	GetPageListOutput page = pages.get(i);
		        pageMetaFromServer(page, context);
		    }
        }
        
        if (retVal == ServerParameter.STATUS_OK) {
	        DBUtilityAP.deleteAllNonUpdatePage(context, cnid, loginInfo.getSettingID());
	        if (bNotify)
	            notifyAllTable(context);
        }
        
        return retVal;
    }
	
    // upload a new local book
    public static synchronized int addBook(Context context, int cbid, Handler syncHandler) {
        // Creates the local book cbid on the server, or edits it there if it already has a server
        // id. After a successful create, the returned server id and the sync-done flag are saved
        // on the local row, and getNotes pulls whatever notes the server lists for the new book.
        // Returns 0 when no local row exists, otherwise the server status.
        int retVal = 0;
        GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
        BookApi bookApi = new BookApi(loginInfo.getHost());
        Cursor cur = DBUtilityAP.queryBookByBookCID(context, cbid);
        if (cur.getCount() > 0) {
        	Integer sbid = DBUtilityAP.getFieldID(cur, "sb_id");
        	// A server id of 0 or more means the book already exists on the server, so the work
        	// goes to editBook and no new book is made.
        	if (sbid != null && sbid.intValue() >= 0) {
        		retVal = editBook(context, sbid, syncHandler);
        		cur.close();
        	} else {
        		String bookName = DBUtilityAP.getFieldText(cur, "book_name");
        		if (syncHandler != null) {
        	        String status = context.getResources().getString(R.string.now_uploading) + " " +
        	        		context.getResources().getString(R.string.notebook) + " " + bookName;
        	        Message msg = new Message();
        			msg.what = Parameter.SYNC_STATUS_UPDATE;
        			msg.obj = status;
        			syncHandler.sendMessage(msg);
        		}
        		
	        	ReturnMessage<BookAddOutput> bookMsg = bookApi.mk(
	        			loginInfo.getUser_2().getSid(), bookName);
	        	
	        	retVal = bookMsg.getStatus();
	        	if (retVal == ServerParameter.STATUS_OK) {
	        		BookAddOutput bkOutput = bookMsg.getData();
	        		
	        		BookInfoData bkInfoData = new BookInfoData(cur);
	        		bkInfoData.setBookSID(bkOutput.getBook_id());
	        		bkInfoData.setSyncDone(true);
	        		DBUtilityAP.updateBookByCID(context, bkInfoData, false);
	        		// getNotes looks up the book by server id, so the server id must be saved on
	        		// the local row first, as the line above does.
	        		getNotes(context, bkOutput.getBook_id(), false, null);
	        	}
	        	
	        	cur.close();
	        	
	        	if (retVal == ServerParameter.STATUS_OK) {
	        		notifyAllTable(context);
	        	}
        	}
        } else {
        	cur.close();
        }
        
        return retVal;
    }
    
    /**
     * Follows the same flow as addBook, but creates the book through bookApi.mk_only. Afterwards
     * it stores the server id and pulls notes in the same way.
     */
    public static synchronized int addBookOnly(Context context, int cbid, Handler syncHandler) {
        int retVal = 0;
        GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
        BookApi bookApi = new BookApi(loginInfo.getHost());
        Cursor cur = DBUtilityAP.queryBookByBookCID(context, cbid);
        if (cur.getCount() > 0) {
        	Integer sbid = DBUtilityAP.getFieldID(cur, "sb_id");
        	if (sbid != null && sbid.intValue() >= 0) {
        		retVal = editBook(context, sbid, syncHandler);
        		cur.close();
        	} else {
        		String bookName = DBUtilityAP.getFieldText(cur, "book_name");
        		if (syncHandler != null) {
        	        String status = context.getResources().getString(R.string.now_uploading) + " " +
        	        		context.getResources().getString(R.string.notebook) + " " + bookName;
        	        Message msg = new Message();
        			msg.what = Parameter.SYNC_STATUS_UPDATE;
        			msg.obj = status;
        			syncHandler.sendMessage(msg);
        		}
        		
	        	ReturnMessage<BookAddOutput> bookMsg = bookApi.mk_only(
	        			loginInfo.getUser_2().getSid(), bookName);
	        	
	        	retVal = bookMsg.getStatus();
	        	if (retVal == ServerParameter.STATUS_OK) {
	        		BookAddOutput bkOutput = bookMsg.getData();
	        		BookInfoData bkInfoData = new BookInfoData(cur);
	        		bkInfoData.setBookSID(bkOutput.getBook_id());
	        		bkInfoData.setSyncDone(true);
	        		DBUtilityAP.updateBookByCID(context, bkInfoData, false);
	        		getNotes(context, bkOutput.getBook_id(), false, null);
	        	}
	        	
	        	cur.close();
	        	
	        	if (retVal == ServerParameter.STATUS_OK) {
	        		notifyAllTable(context);
	        	}
        	}
        } else {
        	cur.close();
        }
        
        return retVal;
    }

    /**
     * Creates the local note cnid on the server, or edits it if it already has a server id. The
     * parent book's server id is found through the note's n_bookid client id. The note is uploaded
     * only when that server id is positive; otherwise -100 is returned and the row is left
     * unchanged. Returns 0 when there is no local row.
     */
    public static synchronized int addNote(Context context, int cnid, Handler syncHandler) {
        int retVal = -100;
        GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
        
        NoteApi noteApi = new NoteApi(loginInfo.getHost());
        Cursor cur = DBUtilityAP.queryNoteByNoteCID(context, cnid);
        if (cur.getCount() > 0) {
        	Integer snid = DBUtilityAP.getFieldID(cur, "sn_id");
        	if ( snid != null && snid.intValue() >= 0) {
        		retVal = editNote(context, snid, null);
        		cur.close();
        	} else {
        		
        		String sid = loginInfo.getUser_2().getSid();
                String note_name = DBUtilityAP.getFieldText(cur, "note_name");
                String color = DBUtilityAP.getFieldText(cur, "note_color");
                Cursor bkCur = DBUtilityAP.queryBookByBookCID(context, 
                		DBUtilityAP.getFieldID(cur, "n_bookid"));
                int sbid = DBUtilityAP.getFieldID(bkCur, "sb_id");
                bkCur.close();
                
                if (syncHandler != null) {
        	        String status = context.getResources().getString(R.string.now_uploading) + " " +
        	        		context.getResources().getString(R.string.session) + "...";
        	        Message msg = new Message();
        			msg.what = Parameter.SYNC_STATUS_UPDATE;
        			msg.obj = status;
        			syncHandler.sendMessage(msg);
        		}
                // A non-positive server book id means the parent book is not on the server yet, so
                // no create request is sent.
                if (sbid > 0) {
                	ReturnMessage<NoteAddOutput> noteMsg = noteApi.mk(sid, note_name, color, sbid);
                	
                	retVal = noteMsg.getStatus();
        			if (retVal == ServerParameter.STATUS_OK) {
        				NoteAddOutput ntOutput = noteMsg.getData();
        				
                		NoteInfoData ntInfoData = new NoteInfoData(cur);
                		ntInfoData.setNoteSID(ntOutput.getNote_id());
                		ntInfoData.setSyncDone(true);
                		DBUtilityAP.updateNoteByCID(context, ntInfoData, false);
                		// With the note's server id stored, getPages pulls the pages the server
                		// now lists for the new note.
                		getPages(context, ntOutput.getNote_id(), false, null);
        			}
                }
                
                cur.close();
                
                if (retVal == ServerParameter.STATUS_OK) {
                	notifyAllTable(context);
                }
                
        	}
        } else {
        	cur.close();
        	// No local row for cnid: nothing is sent and 0 is returned.
        	retVal = 0;
        }
        
        return retVal;
    }
    
    /**
     * Follows the same flow as addNote, but creates the note through noteApi.mk_only. After a
     * create it stores the server id and pulls the note's pages.
     */
    public static synchronized int addNoteOnly(Context context, int cnid, Handler syncHandler) {
        int retVal = -100;
        GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
        
        NoteApi noteApi = new NoteApi(loginInfo.getHost());
        Cursor cur = DBUtilityAP.queryNoteByNoteCID(context, cnid);
        if (cur.getCount() > 0) {
        	Integer snid = DBUtilityAP.getFieldID(cur, "sn_id");
        	if ( snid != null && snid.intValue() >= 0) {
        		retVal = editNote(context, snid, null);
        		cur.close();
        	} else {
        		
        		String sid = loginInfo.getUser_2().getSid();
                String note_name = DBUtilityAP.getFieldText(cur, "note_name");
                String color = DBUtilityAP.getFieldText(cur, "note_color");
                Cursor bkCur = DBUtilityAP.queryBookByBookCID(context, 
                		DBUtilityAP.getFieldID(cur, "n_bookid"));
                int sbid = DBUtilityAP.getFieldID(bkCur, "sb_id");
                bkCur.close();
                
                if (syncHandler != null) {
        	        String status = context.getResources().getString(R.string.now_uploading) + " " +
        	        		context.getResources().getString(R.string.session) + "...";
        	        Message msg = new Message();
        			msg.what = Parameter.SYNC_STATUS_UPDATE;
        			msg.obj = status;
        			syncHandler.sendMessage(msg);
        		}
                if (sbid > 0) {
                	ReturnMessage<NoteAddOutput> noteMsg = noteApi.mk_only(sid, note_name, color, sbid);
                	
                	retVal = noteMsg.getStatus();
        			if (retVal == ServerParameter.STATUS_OK) {
        				NoteAddOutput ntOutput = noteMsg.getData();
        				
                		NoteInfoData ntInfoData = new NoteInfoData(cur);
                		ntInfoData.setNoteSID(ntOutput.getNote_id());
                		ntInfoData.setSyncDone(true);
                		DBUtilityAP.updateNoteByCID(context, ntInfoData, false);
                		getPages(context, ntOutput.getNote_id(), false, null);
        			}
                }
                
                cur.close();
                
                if (retVal == ServerParameter.STATUS_OK) {
                	notifyAllTable(context);
                }
                
        	}
        } else {
        	cur.close();
        	retVal = 0;
        }
        
        return retVal;
    }

    /**
     * Creates the local page meta.cpid on the server. The client content is converted to server
     * markup and sent with the name, tags, the parent note's server id and an optional encryption
     * code. After creation, local images are uploaded and their src attributes rewritten; if that
     * changed the content, editPage sends it again, and then pending attachments are uploaded. The
     * final result is the attachment status. A page that already has a server id goes to editPage
     * instead.
     */
    public static synchronized int addPage(Context context, SyncParameter.AddPageMeta meta, Handler syncHandler) {
        int retVal = -100;
        GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
        
        int cpid = meta.cpid;
        PageApi pageApi = new PageApi(loginInfo.getHost());
        Cursor cur = DBUtilityAP.queryPageByPageCID(context, cpid);
        if (cur.getCount() > 0) {
        	Integer spid = DBUtilityAP.getFieldID(cur, "sp_id");
        	if (spid != null && spid.intValue() >= 0) {
        		retVal = editPage(context, spid, null);
        		cur.close();
        	} else {
        		String pageName = DBUtilityAP.getFieldText(cur, "page_name");
        		
        		if (syncHandler != null) {
        	        String status = context.getResources().getString(R.string.now_uploading) + " " +
        	        		context.getResources().getString(R.string.note) + "...";
        	        Message msg = new Message();
        			msg.what = Parameter.SYNC_STATUS_UPDATE;
        			msg.obj = status;
        			syncHandler.sendMessage(msg);
        		}
        		
        		String sid = loginInfo.getUser_2().getSid();
                PageAddInput pgInput = new PageAddInput();
                pgInput.setPage_name(pageName);
                
                // An encryption code is attached only when it is present and non-empty, so
                // unencrypted pages are sent without one.
                String encrypt_code = meta.encrypted_code;
                if (encrypt_code != null && !encrypt_code.equals(""))
                	pgInput.setEncrypt_code(encrypt_code);
                
                String content = DBUtilityAP.getFieldText(cur, "p_content");
                
                String uploadContent = null;
                // Content is converted from client markup to the server's format before upload.
                // The server-format text is kept in uploadContent, because it is compared with the
                // image-rewritten version after creation.
                if (content != null) {
        		    Log.d("clientContent","addcontent:" + content);
        			uploadContent = ServerClientXmlMap.cXmltoSXml(content);
        			Log.d("clientContent","addcontent end:" + uploadContent);
                }
                pgInput.setContent(uploadContent);
                
                // The parent note's server id is looked up through p_noteid. A page is created
                // only when it is positive, so a page under a note that is not yet on the server
                // returns -100 untouched.
                Cursor ntCur = DBUtilityAP.queryNoteByNoteCID(context, 
                		DBUtilityAP.getFieldID(cur, "p_noteid"));
                int snid = DBUtilityAP.getFieldID(ntCur, "sn_id");
                pgInput.setNote_id(snid);
                ntCur.close();
                
                // Tag names are copied into the array in cursor order. With no tags, setTag_list
                // is never called.
                Cursor tagCur = DBUtilityAP.queryTagsNameByPageID(context, cpid);
                if (tagCur.getCount() > 0) {
                	String[] tagList = new String[tagCur.getCount()];
                	tagCur.moveToFirst();
                	for (int i = 0; i < tagCur.getCount(); ++i) {
                		tagList[i] = tagCur.getString(tagCur.getColumnIndex("tag_name"));
                		tagCur.moveToNext();
                	}
                	pgInput.setTag_list(tagList);
                }
                tagCur.close();
                
                if (snid > 0) {
                	ReturnMessage<PageAddOutput> pageMsg = pageApi.mk(sid, pgInput);
                	
                	retVal = pageMsg.getStatus();
                	if (retVal == ServerParameter.STATUS_OK) {
                		PageAddOutput pgOutput = pageMsg.getData();
                		
                		// Images can only be uploaded once the page exists, because add_image
                		// needs the page's new server id. handlePageImage returns the content with
                		// local image paths replaced by server URLs.
                		Log.d("serverContent","" + uploadContent);
                		//check image
                		String upContent = handlePageImage(context, uploadContent, pgOutput.getPage_id());
                		Log.d("uploadImgContent","" + upContent);
                		// The local row gets the server id, version 1, the sync-done flag and the
                		// image-rewritten content converted back to client markup.
                		ContentValues cv = new ContentValues();
                		cv.put("sp_id", pgOutput.getPage_id());
                    	cv.put("p_content",
                    			ServerClientXmlMap.sXmltoCXml(upContent));
                    	cv.put("p_ver", 1);
                    	cv.put("p_sync_done", 1);
                    	DBUtilityAP.updatePageByCID(context, cv, cpid, false);
                    	//update page for content (page code)
                    	if(!(upContent.equals(uploadContent)))
                    	{
                    		// The content differs only if handlePageImage replaced at least one
                    		// local path, so the server copy is edited again to reference the
                    		// uploaded images.
                    		editPage(context,pgOutput.getPage_id(),null);
                    	}
                		// attempt to upload pending attachments
                    	retVal = handlePageAttach(context, pgOutput.getPage_id());
                    	
                    	//update back to client version if it's trial version
                    	if (loginInfo.getIsTrialVersion()) {
                    		// In the trial version the local content is put back to the pre-upload
                    		// version converted to client markup, so it keeps the local image
                    		// paths and not the server URLs.
                    		ContentValues cv2 = new ContentValues();
                    		cv2.put("p_content",
                            			ServerClientXmlMap.sXmltoCXml(uploadContent));
                    		DBUtilityAP.updatePageByCID(context, cv2, cpid, false);
                    	}
                	}
                }
                
                cur.close();
                
                // The page URI is notified only on STATUS_OK, which here is the status returned by
                // handlePageAttach.
                if (retVal == ServerParameter.STATUS_OK) {
                	context.getContentResolver().notifyChange(QNoteProvider.uriPageTable, null);
                }
                
        	}
        } else {
        	cur.close();
        	// No local row for cpid: nothing is sent and 0 is returned.
        	retVal = 0;
        }
        
        return retVal;
    }

    public static synchronized int addTask(Context context, String taskID, Handler syncHandler) {
    	int retVal = -100;
        GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
        
        Cursor cur = DBUtilityAP.queryTodoByTaskID(context, taskID);
        if (cur.getCount() > 0) {
        	boolean z = DBUtilityAP.getFieldID(cur, "todo_is_complete") > 0;
        	String desp = DBUtilityAP.getFieldText(cur, "todo_description");
        	
        	if (syncHandler != null) {
        		String status = context.getResources().getString(R.string.now_uploading_task);
                Message msg = new Message();
                msg.what = Parameter.SYNC_STATUS_UPDATE;
                msg.obj = status;
                syncHandler.sendMessage(msg);
        	}
        	
        	TaskApi taskApi = new TaskApi(loginInfo.getHost());
        	String sid = loginInfo.getUser_2().getSid();
        	ReturnMessage<TaskSetOutput> taskMsg = taskApi.mk(sid, taskID, desp, z);
        	
        	retVal = taskMsg.getStatus();
        	if (retVal == ServerParameter.STATUS_OK) {
        		TaskSetOutput output = taskMsg.getData();
        		int spid = output.getPage_id();
        		int ver = output.getVer();
        		// The page row is updated only if the page is stored locally. Otherwise the new
        		// version is simply not recorded.
        		Cursor pgCur = DBUtilityAP.queryPageByPageSID(context, 
        				spid, loginInfo.getSettingID());
        		if (pgCur.getCount() > 0) {
        			PageInfoData pgInfo = new PageInfoData(pgCur);
        			pgInfo.setVer(ver);
        			
        			DBUtilityAP.updatePageBySID(context, pgInfo, false);
        		}
        		pgCur.close();
        	}
        }
        
        cur.close();
        
        return retVal;
    }
    
    /**
     * Uploads one local calendar entry found by its calendar id. All-day entries are sent as
     * yyyy-MM-dd, others as yyyy-MM-dd HH:mm, both formatted in the default time zone from the
     * millisecond start and end times stored as text. On success only the owning page's p_ver is
     * updated. Returns -100 when no entry exists.
     */
    public static synchronized int addCalendar(Context context, String calendarID, Handler syncHandler) {
    	int retVal = -100;
        GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
        
        Cursor cur = DBUtilityAP.queryCalendarByCalID(context, calendarID);
        if (cur.getCount() > 0) {
        	if (syncHandler != null) {
        		String status = context.getResources().getString(R.string.now_uploading_calendar);
                Message msg = new Message();
                msg.what = Parameter.SYNC_STATUS_UPDATE;
                msg.obj = status;
                syncHandler.sendMessage(msg);
        	}
        	
        	SimpleDateFormat sdf = null;
        	if (DBUtilityAP.getFieldID(cur, "c_all_day") > 0) {
        		sdf = new SimpleDateFormat("yyyy-MM-dd");
        	} else {
        		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        	}
        	
        	CalendarSetInput input = new CalendarSetInput();
        	// Long.valueOf throws NumberFormatException for text that is not a number.
        	// doInBackground catches only NullPointerException, so such a value ends the task's
        	// work.
        	String start_date = sdf.format(new Date(Long.valueOf(
        			DBUtilityAP.getFieldText(
        					cur, "starttime")).longValue()));
        	String end_date = sdf.format(new Date(Long.valueOf(
        			DBUtilityAP.getFieldText(
        					cur, "endtime")).longValue()));
        	input.setStart_date(start_date);
        	input.setEnd_date(end_date);
        	input.setDesc(DBUtilityAP.getFieldText(cur,
        			"descript"));
        	input.setCalendar_id(DBUtilityAP.getFieldText(cur,
        			"c_calendar_id"));
        	input.setAll_day(DBUtilityAP.getFieldID(cur, 
    				"c_all_day") > 0);

        	CalendarApi calendarApi = new CalendarApi(loginInfo.getHost());
        	String sid = loginInfo.getUser_2().getSid();
        	ReturnMessage<CalendarSetOutput> calendarMsg = calendarApi.mk(sid, input);
        	
        	retVal = calendarMsg.getStatus();
        	if (retVal == ServerParameter.STATUS_OK) {
        		CalendarSetOutput output = calendarMsg.getData();
        		int spid = output.getPage_id();
        		int ver = output.getVer();
        		// Only p_settingID is fetched, because the version update is keyed by server page
        		// id plus that setting id.
        		String[] projection = {
        				"p_settingID"
        		};
        		Cursor pgCur = DBUtilityAP.queryPageByPageSID(context, 
        				spid, loginInfo.getSettingID(), projection);
        		if (pgCur.getCount() > 0) {
        			ContentValues cv = new ContentValues();
        			cv.put("p_ver", ver);

        			DBUtilityAP.updatePageBySID(context, cv, spid, 
        					DBUtilityAP.getFieldID(pgCur, "p_settingID"),
        					false);
        		}
        		pgCur.close();
        	}
        }
        
        cur.close();
        
        return retVal;
    }

    /**
     * Sends the server id and sort value of every local book in the setting, so the server takes
     * on the local order. The local database is not changed, and on STATUS_OK the tables are
     * notified.
     */
    public static synchronized int sortBook(Context context, Handler syncHandler) {
    	GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
    	
    	int settingID = loginInfo.getSettingID();
    	BookApi bookApi = new BookApi(loginInfo.getHost());
    	Cursor cur = DBUtilityAP.queryAllBooksCursor(context, settingID);
    	
    	ArrayList<SortInput> list = new ArrayList<SortInput>();
    	// On an empty cursor moveToFirst fails and isAfterLast is true, so the loop never runs and
    	// an empty list is sent.
    	cur.moveToFirst();
    	while (!cur.isAfterLast()) {
    		SortInput input = new SortInput();
    		input.setId(cur.getInt(cur.getColumnIndex("sb_id")));
    		input.setSort(cur.getInt(cur.getColumnIndex("book_sort")));
    		list.add(input);
    		cur.moveToNext();
    	}
    	
    	cur.close();
    	
    	ReturnMessage<?> bookMsg = bookApi.sort(loginInfo.getUser_2().getSid(), list);
    	int retVal = bookMsg.getStatus();
    	
    	if (retVal == ServerParameter.STATUS_OK) {
    		notifyAllTable(context);
    	}
    	return retVal;
    }

    /**
     * Sends the server id and note_sort of every note in client book cbid, so the server takes on
     * the local order. Nothing local is written.
     */
    public static synchronized int sortNote(Context context, Handler syncHandler, int cbid) {
    	GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
    	
    	NoteApi noteApi = new NoteApi(loginInfo.getHost());
    	Cursor cur = DBUtilityAP.queryNotesCursorByBookID(context, cbid);
    	
    	ArrayList<SortInput> list = new ArrayList<SortInput>();
    	cur.moveToFirst();
    	while (!cur.isAfterLast()) {
    		SortInput input = new SortInput();
    		input.setId(cur.getInt(cur.getColumnIndex("sn_id")));
    		input.setSort(cur.getInt(cur.getColumnIndex("note_sort")));
    		list.add(input);
    		cur.moveToNext();
    	}
    	
    	cur.close();
    	
    	ReturnMessage<?> pageMsg = noteApi.sort(loginInfo.getUser_2().getSid(), list);
    	int retVal = pageMsg.getStatus();
    	
    	if (retVal == ServerParameter.STATUS_OK) {
    		notifyAllTable(context);
    	}
    	return retVal;
    }

    /**
     * Sends the server id and p_sort of every page in client note cnid, so the server takes on the
     * local order. Nothing local is written.
     */
    public static synchronized int sortPage(Context context, Handler syncHandler, int cnid) {
    	GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
    	
    	PageApi pageApi = new PageApi(loginInfo.getHost());
    	Cursor cur = DBUtilityAP.queryPageCursorByNoteID(context, cnid);
    	
    	ArrayList<SortInput> list = new ArrayList<SortInput>();
    	cur.moveToFirst();
    	while (!cur.isAfterLast()) {
    		SortInput input = new SortInput();
    		input.setId(cur.getInt(cur.getColumnIndex("sp_id")));
    		input.setSort(cur.getInt(cur.getColumnIndex("p_sort")));
    		list.add(input);
    		cur.moveToNext();
    	}
    	
    	cur.close();
    	
    	ReturnMessage<?> pageMsg = pageApi.sort(loginInfo.getUser_2().getSid(), list);
    	int retVal = pageMsg.getStatus();
    	
    	if (retVal == ServerParameter.STATUS_OK) {
    		notifyAllTable(context);
    	}
    	return retVal;
    }
    
    /**
     * Asks the server to move note snid into book sbid, both server ids. Nothing local is written;
     * the tables are notified on STATUS_OK.
     */
    public static synchronized int moveNote(Context context, Handler syncHandler, int snid, int sbid) {
    	GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
    	
    	NoteApi noteApi = new NoteApi(loginInfo.getHost());
    	ReturnMessage<?> pageMsg = noteApi.move(
    			loginInfo.getUser_2().getSid(), snid, sbid);
    	int retVal = pageMsg.getStatus();
    	
    	if (retVal == ServerParameter.STATUS_OK) {
    		notifyAllTable(context);
    	}
    	return retVal;
    }

    /**
     * Asks the server to move page spid into note snid, both server ids. Nothing local is written;
     * the tables are notified on STATUS_OK.
     */
    public static synchronized int movePage(Context context, Handler syncHandler, int spid, int snid) {
    	GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
    	
    	PageApi pageApi = new PageApi(loginInfo.getHost());
    	ReturnMessage<?> pageMsg = pageApi.move(
    			loginInfo.getUser_2().getSid(), spid, snid);
    	int retVal = pageMsg.getStatus();
    	
    	if (retVal == ServerParameter.STATUS_OK) {
    		notifyAllTable(context);
    	}
    	
    	return retVal;
    }

    /**
     * Asks the server to restore page spid. The local database is not written here; on STATUS_OK
     * all tables are notified.
     */
    public static synchronized int restorePage(Context context, int spid, Handler syncHandler) {
    	GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
    	
    	PageApi pageApi = new PageApi(loginInfo.getHost());
    	ReturnMessage<?> pageMsg = pageApi.restore(
    			loginInfo.getUser_2().getSid(), spid);
    	int retVal = pageMsg.getStatus();
    	
    	if (retVal == ServerParameter.STATUS_OK) {
    		notifyAllTable(context);
    	}
    	
    	return retVal;
    }

    /**
     * Sends a book's local name to the server and marks the local row as synced. Returns 0 when
     * the book is not stored locally.
     */
    public static synchronized int editBook(Context context, int sbid, Handler syncHandler) {
        int retVal = 0;
        
        GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
        
        int settingID = loginInfo.getSettingID();
        // In the trial version the row is looked up under the trial settings row's id instead of
        // the current setting id. editNote, editPage, shareBook and handlePageAttach do the same.
        if (loginInfo.getIsTrialVersion()) {
            Cursor settingCur = DBUtilityAP.queryTrialSettingsCursor(context);
            settingID = DBUtilityAP.getFieldID(settingCur, "Settings_ID");
	        settingCur.close();
        }
        BookApi bookApi = new BookApi(loginInfo.getHost());
        Cursor cur = DBUtilityAP.queryBookByBookSID(context, sbid, settingID);
        if (cur.getCount() > 0) {
        	DBUtilityAP.getFieldID(cur, "cb_id");
        	String sid = loginInfo.getUser_2().getSid();
            String bookName = DBUtilityAP.getFieldText(cur, "book_name");
            
            if (syncHandler != null) {
    	        String status = context.getResources().getString(R.string.now_uploading) + " " + 
    	        		context.getResources().getString(R.string.notebook) + "...";
    	        Message msg = new Message();
    			msg.what = Parameter.SYNC_STATUS_UPDATE;
    			msg.obj = status;
    			syncHandler.sendMessage(msg);
    		}
            BookEditInput input = new BookEditInput();
            input.setBook_name(bookName);
            
            // Only the book name goes into the edit input, so sharing is sent separately by
            // shareBook.
            ReturnMessage<?> bookMsg = bookApi.edit(sid, sbid, input);
            retVal = bookMsg.getStatus();
            if (retVal == ServerParameter.STATUS_OK) {
            	BookInfoData bkInfo = new BookInfoData(cur);
            	bkInfo.setSyncDone(true);
            	DBUtilityAP.updateBookByCID(context, bkInfo, false);
            }
            
            cur.close();
            
            if (retVal == ServerParameter.STATUS_OK) {
            	notifyAllTable(context);
            }
        } else {
        	cur.close();
        }
        
        return retVal;
    }
    
    /**
     * Sends a book's co-author list to the server. Each local co-author row is turned back into
     * the server form: the uid is mapped to a share-member name and the local share type is mapped
     * through Authority.getServerAuth. This is the reverse of what bookMetaFromServer does on
     * download. On success the book is marked synced. Returns 0 when the book is not stored
     * locally.
     */
    public static synchronized int shareBook(Context context, int sbid, Handler syncHandler) {
        int retVal = 0;
        
        GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
        
        int settingID = loginInfo.getSettingID();
        if (loginInfo.getIsTrialVersion()) {
            Cursor settingCur = DBUtilityAP.queryTrialSettingsCursor(context);
            settingID = DBUtilityAP.getFieldID(settingCur, "Settings_ID");
	        settingCur.close();
        }
        
        BookApi bookApi = new BookApi(loginInfo.getHost());
        Cursor cur = DBUtilityAP.queryBookByBookSID(context, sbid, settingID);
        
        if (cur.getCount() > 0) {
        	int cbid = DBUtilityAP.getFieldID(cur, "cb_id");
        	String sid = loginInfo.getUser_2().getSid();
            
            if (syncHandler != null) {
    	        String status = context.getResources().getString(R.string.now_uploading) + " " + 
    	        		context.getResources().getString(R.string.notebook) + "...";
    	        Message msg = new Message();
    			msg.what = Parameter.SYNC_STATUS_UPDATE;
    			msg.obj = status;
    			syncHandler.sendMessage(msg);
    		}
            List<CoAuthor> list = new ArrayList<CoAuthor>();
            Cursor coCur = DBUtilityAP.queryCoAuthorByBookCID(context, cbid);
            coCur.moveToFirst();
            while (!coCur.isAfterLast()) {
            	CoAuthor coAuthor = new CoAuthor();
            	int uid = coCur.getInt(coCur.getColumnIndex("coAuthor_uid"));
            	int shareType = Authority.getServerAuth(coCur.getInt(
            			coCur.getColumnIndex("coAuthor_share_type")));
            	// Names are looked up under the same settingID used for the book, which in the
            	// trial version is the trial settings id.
            	coAuthor.setUser_name(DBUtilityAP.queryShareMemberNameByUID(context, uid, settingID));
            	coAuthor.setShareType(shareType);
            	list.add(coAuthor);
            	coCur.moveToNext();
            }
            coCur.close();
            BookEditInput input = new BookEditInput();
            input.setCoauthor_list(list);
            ReturnMessage<?> bookMsg = bookApi.share(sid, sbid, input);
            retVal = bookMsg.getStatus();
            if (retVal == ServerParameter.STATUS_OK) {
            	BookInfoData bkInfo = new BookInfoData(cur);
            	bkInfo.setSyncDone(true);
				DBUtilityAP.updateBookByCID(context, bkInfo, false);
            }
            
            cur.close();
            
            if (retVal == ServerParameter.STATUS_OK) {
            	notifyAllTable(context);
            }
        } else {
        	cur.close();
        }
        
        return retVal;
    }

    /**
     * Sends a note's local name and color to the server and marks the local row as synced. Returns
     * 0 when the note is not stored locally.
     */
    public static synchronized int editNote(Context context, int snid, Handler syncHandler) {
        int retVal = 0;
        
        GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
        
        int settingID = loginInfo.getSettingID();
        if (loginInfo.getIsTrialVersion()) {
            Cursor settingCur = DBUtilityAP.queryTrialSettingsCursor(context);
            settingID = DBUtilityAP.getFieldID(settingCur, "Settings_ID");
	        settingCur.close();
        }
        NoteApi noteApi = new NoteApi(loginInfo.getHost());
        Cursor cur = DBUtilityAP.queryNoteByNoteSID(context, snid, settingID);
        if (cur.getCount() > 0) {
        	
            String sid = loginInfo.getUser_2().getSid();
            String noteName = DBUtilityAP.getFieldText(cur, "note_name");
            String noteColor = DBUtilityAP.getFieldText(cur, "note_color");
            
            if (syncHandler != null) {
    	        String status = context.getResources().getString(R.string.now_uploading) + " " +
    	        		context.getResources().getString(R.string.notebook) + "...";
    	        Message msg = new Message();
    			msg.what = Parameter.SYNC_STATUS_UPDATE;
    			msg.obj = status;
    			syncHandler.sendMessage(msg);
    		}
            
            ReturnMessage<?> noteMsg = noteApi.edit(sid, snid, noteName, noteColor);
            retVal = noteMsg.getStatus();
            if (retVal == ServerParameter.STATUS_OK) {
            	NoteInfoData ntInfoData = new NoteInfoData(cur);
            	ntInfoData.setSyncDone(true);
        		DBUtilityAP.updateNoteByCID(context, ntInfoData, false);
            }
            
            cur.close();
            
            if (retVal == ServerParameter.STATUS_OK) {
            	notifyAllTable(context);
            }
        } else {
        	cur.close();
        }
        return retVal;
    }

    /**
     * Sends a page's name, content, tags, note and local version to the server. Local image paths
     * are uploaded and rewritten before the edit, because the page already has a server id. On
     * STATUS_OK the local row gets the new version, the sync flag and the rewritten content, and
     * attachments are then reconciled, whose status becomes the result. On STATUS_COLLISION only
     * the sync flag is set, and the status reaches the handler as SYNC_STATUS_COLLISION. Returns 0
     * when the page is not stored locally.
     */
    public static synchronized int editPage(Context context, int spid, Handler syncHandler) {
        int retVal = -100;
        GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
        
        PageApi pageApi = new PageApi(loginInfo.getHost());
        int settingID = loginInfo.getSettingID();
        if (loginInfo.getIsTrialVersion()) {
            Cursor settingCur = DBUtilityAP.queryTrialSettingsCursor(context);
            settingID = DBUtilityAP.getFieldID(settingCur, "Settings_ID");
	        settingCur.close();
        }
        Cursor cur = DBUtilityAP.queryPageByPageSID(context, spid, settingID);
        if (cur.getCount() > 0) {
        	
        	String sid = loginInfo.getUser_2().getSid();
            int cpid = DBUtilityAP.getFieldID(cur, "cp_id");
            String pageName = DBUtilityAP.getFieldText(cur, "page_name");
            
            PageEditInput pgInput = new PageEditInput();
            pgInput.setPage_name(pageName);
            
            if (syncHandler != null) {
    	        String status = context.getResources().getString(R.string.now_uploading) + " " +
    	        		context.getResources().getString(R.string.notebook) + "...";
    	        Message msg = new Message();
    			msg.what = Parameter.SYNC_STATUS_UPDATE;
    			msg.obj = status;
    			syncHandler.sendMessage(msg);
    		}
            
            // A null content skips both conversion and image upload, so uploadContent stays null
            // and is sent that way.
            String content = DBUtilityAP.getFieldText(cur, "p_content");
            
            String uploadContent = null;
            if (content != null) {
    		    Log.d("clientContent","editpagecontent:" + content);
    			uploadContent = ServerClientXmlMap.cXmltoSXml(content);
    			Log.d("clientContent","editpagecontent:" + uploadContent);
    			//check image
    			uploadContent = handlePageImage(context, uploadContent, spid);
    			Log.d("clientContent","serverContent after handlepage image:" + uploadContent);
            }
        
            Cursor tagCur = DBUtilityAP.queryTagsNameByPageID(context, cpid);
            if (tagCur.getCount() > 0) {
            	String[] tagList = new String[tagCur.getCount()];
            	tagCur.moveToFirst();
            	for (int i = 0; i < tagCur.getCount(); ++i) {
            		tagList[i] = tagCur.getString(tagCur.getColumnIndex("tag_name"));
            		tagCur.moveToNext();
            	}
            	pgInput.setTag_list(tagList);
            }
            tagCur.close();
            
            pgInput.setContent(uploadContent);
            
            Cursor ntCur = DBUtilityAP.queryNoteByNoteCID(context,
            		DBUtilityAP.getFieldID(cur, "p_noteid"));
            int snid = DBUtilityAP.getFieldID(ntCur, "sn_id");
            pgInput.setNote_id(snid);
            // The local p_ver is sent so the server can report STATUS_COLLISION when its copy has
            // moved on since the last sync.
            pgInput.setVer(DBUtilityAP.getFieldID(cur, "p_ver"));
            ntCur.close();
            
            // As in addPage, the parent note must have a positive server id. Otherwise no request
            // is sent and -100 is returned.
            if (snid > 0) {
            	ReturnMessage<PageEditOutput> pageMsg = pageApi.edit(sid, spid, pgInput);

            	retVal = pageMsg.getStatus();
            	if (retVal == ServerParameter.STATUS_OK) {
            		
            		ContentValues cv = new ContentValues();
            		cv.put("p_ver", pageMsg.getData().getVersion());
            		cv.put("p_sync_done", 1);
            		cv.put("p_content",
                			ServerClientXmlMap.sXmltoCXml(uploadContent));
            		DBUtilityAP.updatePageByCID(context, cv, cpid, false);
            		
            		// The page status is replaced by the attachment result, so a failed attachment
            		// upload or removal is what the caller sees even though the page edit
            		// succeeded.
            		retVal = handlePageAttach(context, spid);
            	} else if (retVal == ServerParameter.STATUS_COLLISION) {
            		// page conflicted
            		ContentValues cv = new ContentValues();
            		// A collision leaves the local content and version as they were and only marks
            		// the row as handled.
            		cv.put("p_sync_done", 1);
            		DBUtilityAP.updatePageByCID(context, cv, cpid, false);
            	}
            }
            
            cur.close();
            
            if (retVal == ServerParameter.STATUS_OK) {
            	context.getContentResolver().notifyChange(QNoteProvider.uriPageTable, null);
            }
        } else {
        	cur.close();
        	retVal = 0;
        }
        
        return retVal;
    }

    public static synchronized int checkTask(Context context, String taskID, Handler syncHandler) {
        int retVal = -100;
        GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
        
        Cursor cur = DBUtilityAP.queryTodoByTaskID(context, taskID);
        if (cur.getCount() > 0) {
        	
        	boolean z = DBUtilityAP.getFieldID(cur, "todo_is_complete")>0;
        	TaskApi taskApi = new TaskApi(loginInfo.getHost());
        	String sid = loginInfo.getUser_2().getSid();
        	ReturnMessage<TaskSetOutput> taskMsg = taskApi.set(sid, taskID, z);
        	
        	retVal = taskMsg.getStatus();
        	if (retVal == ServerParameter.STATUS_OK) {
        		TaskSetOutput output = taskMsg.getData();
        		int spid = output.getPage_id();
        		int ver = output.getVer();
        		Cursor pgCur = DBUtilityAP.queryPageByPageSID(context, 
        				spid, loginInfo.getSettingID());
        		if (pgCur.getCount() > 0) {
        			PageInfoData pgInfo = new PageInfoData(pgCur);
        			pgInfo.setVer(ver);
        			
        			DBUtilityAP.updatePageBySID(context, pgInfo, false);
        		}
        		pgCur.close();
        	}
            
        }
        
        cur.close();
        
        return retVal;
    }

    public static synchronized int editTask(Context context, String taskID, Handler syncHandler) {
        int retVal = -100;
        GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
        
        Cursor cur = DBUtilityAP.queryTodoByTaskID(context, taskID);
        if (cur.getCount() > 0) {
        	
        	boolean z = DBUtilityAP.getFieldID(cur, "todo_is_complete")>0;
        	String desc = DBUtilityAP.getFieldText(cur, "todo_description");
        	TaskApi taskApi = new TaskApi(loginInfo.getHost());
        	String sid = loginInfo.getUser_2().getSid();
        	ReturnMessage<TaskSetOutput> taskMsg = taskApi.edit(sid, taskID, z, desc);
        	
        	retVal = taskMsg.getStatus();
        	if (retVal == ServerParameter.STATUS_OK) {
        		TaskSetOutput output = taskMsg.getData();
        		int spid = output.getPage_id();
        		int ver = output.getVer();
        		Cursor pgCur = DBUtilityAP.queryPageByPageSID(context, 
        				spid, loginInfo.getSettingID());
        		if (pgCur.getCount() > 0) {
        			PageInfoData pgInfo = new PageInfoData(pgCur);
        			pgInfo.setVer(ver);
        			
        			DBUtilityAP.updatePageBySID(context, pgInfo, false);
        		}
        		pgCur.close();
        	}
        }
        
        cur.close();
        
        return retVal;
    }

    /**
     * Sends an existing calendar entry to the server with the same fields as addCalendar. Here the
     * dates always use the yyyy-MM-dd HH:mm pattern, and the all-day flag is sent separately. On
     * success the page's version is stored through PageInfoData.
     */
    public static synchronized int editCalendar(Context context, String calendarID, Handler syncHandler) {
        int retVal = -100;
        GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
        
        Cursor cur = DBUtilityAP.queryCalendarByCalID(context, calendarID);
        if (cur.getCount() > 0) {
        	
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        	CalendarSetInput input = new CalendarSetInput();
        	String start_date = sdf.format(new Date(Long.valueOf(
        			DBUtilityAP.getFieldText(
        					cur, "starttime")).longValue()));
        	String end_date = sdf.format(new Date(Long.valueOf(
        			DBUtilityAP.getFieldText(
        					cur, "endtime")).longValue()));
        	input.setStart_date(start_date);
        	input.setEnd_date(end_date);
        	input.setDesc(DBUtilityAP.getFieldText(cur,
        			"descript"));
        	input.setCalendar_id(DBUtilityAP.getFieldText(cur,
        			"c_calendar_id"));
        	input.setAll_day(DBUtilityAP.getFieldID(cur, 
    				"c_all_day") > 0);
        	
        	CalendarApi calendarApi = new CalendarApi(loginInfo.getHost());
        	String sid = loginInfo.getUser_2().getSid();
        	ReturnMessage<CalendarSetOutput> calendarMsg = calendarApi.edit(sid, input);
        	
        	retVal = calendarMsg.getStatus();
        	if (retVal == ServerParameter.STATUS_OK) {
        		CalendarSetOutput output = calendarMsg.getData();
        		int spid = output.getPage_id();
        		int ver = output.getVer();
        		Cursor pgCur = DBUtilityAP.queryPageByPageSID(context, 
        				spid, loginInfo.getSettingID());
        		if (pgCur.getCount() > 0) {
        			PageInfoData pgInfo = new PageInfoData(pgCur);
        			pgInfo.setVer(ver);
        			
        			DBUtilityAP.updatePageBySID(context, pgInfo, false);
        		}
        		pgCur.close();
        	}
        }
        
        cur.close();
        
        return retVal;
    }

    /**
     * Asks the server to remove book sbid. The local database is not written here; on STATUS_OK
     * all tables are notified.
     */
    public static synchronized int removeBook(Context context, int sbid, Handler syncHandler) {
        int retVal = 0;
        
        GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
        
        if (syncHandler != null) {
	        String status = context.getResources().getString(R.string.remove_book);
	        Message msg = new Message();
			msg.what = Parameter.SYNC_STATUS_UPDATE;
			msg.obj = status;
			syncHandler.sendMessage(msg);
		}
        BookApi bookApi = new BookApi(loginInfo.getHost());
        String sid = loginInfo.getUser_2().getSid();
    	ReturnMessage<?> bookMsg = bookApi.rm(sid, sbid);
    	retVal = bookMsg.getStatus();
    	
    	if (retVal == ServerParameter.STATUS_OK) {
    		notifyAllTable(context);
    	}
        
        return retVal;
    }

    /**
     * Asks the server to remove note snid. The local database is not written here; on STATUS_OK
     * all tables are notified.
     */
    public static synchronized int removeNote(Context context, int snid, Handler syncHandler) {
        int retVal = 0;
        
        GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
        
        if (syncHandler != null) {
	        String status = context.getResources().getString(R.string.remove_note);
	        Message msg = new Message();
			msg.what = Parameter.SYNC_STATUS_UPDATE;
			msg.obj = status;
			syncHandler.sendMessage(msg);
		}
        NoteApi noteApi = new NoteApi(loginInfo.getHost());
        String sid = loginInfo.getUser_2().getSid();
    	ReturnMessage<?> noteMsg = noteApi.rm(sid, snid);
    	retVal = noteMsg.getStatus();
    	
    	if (retVal == ServerParameter.STATUS_OK) {
    		notifyAllTable(context);
    	}
        
        return retVal;
    }

    /**
     * Asks the server to empty the trash for the session user. Nothing local is deleted here; on
     * STATUS_OK all tables are notified.
     */
    public static synchronized int clearTrash(Context context, Handler syncHandler) {
    	int retVal = 0;
        
        GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
        
        if (syncHandler != null) {
	        String status = context.getResources().getString(R.string.clear_trash);
	        Message msg = new Message();
			msg.what = Parameter.SYNC_STATUS_UPDATE;
			msg.obj = status;
			syncHandler.sendMessage(msg);
		}
        NoteApi noteApi = new NoteApi(loginInfo.getHost());
        String sid = loginInfo.getUser_2().getSid();
    	ReturnMessage<?> noteMsg = noteApi.clear_trash(sid);
    	retVal = noteMsg.getStatus();
    	
    	if (retVal == ServerParameter.STATUS_OK) {
    		notifyAllTable(context);
    	}
        
        return retVal;
    }

    /**
     * Asks the server to remove page spid. The local database is not written here; on STATUS_OK
     * all tables are notified.
     */
    public static synchronized int removePage(Context context, int spid, Handler syncHandler) {
        int retVal = 0;
        
        GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
        
        if (syncHandler != null) {
	        String status = context.getResources().getString(R.string.remove_page);
	        Message msg = new Message();
			msg.what = Parameter.SYNC_STATUS_UPDATE;
			msg.obj = status;
			syncHandler.sendMessage(msg);
		}
        PageApi pageApi = new PageApi(loginInfo.getHost());
        String sid = loginInfo.getUser_2().getSid();
    	ReturnMessage<?> noteMsg = pageApi.rm(sid, spid);
    	retVal = noteMsg.getStatus();
    	
    	if (retVal == ServerParameter.STATUS_OK) {
    		notifyAllTable(context);
    	}
    	
        return retVal;
    }

    // read page from server
    public static synchronized int readPage(Context context, boolean bNotify, int spid, Handler syncHandler) {
        // Fetches one page in full. Because the output is a ReadPageOutput, pageMetaFromServer
        // also stores its content when the version changed, and rebuilds its tag links and
        // attachment rows. List and dump outputs skip that work. The page URI is notified only
        // when bNotify is true.
        int retVal = 0;
        GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
        
        if (syncHandler != null) {
	        String status = context.getResources().getString(R.string.read_page);
	        Message msg = new Message();
			msg.what = Parameter.SYNC_STATUS_UPDATE;
			msg.obj = status;
			syncHandler.sendMessage(msg);
		}
        
        PageApi pageApi = new PageApi(loginInfo.getHost());
        String sid = loginInfo.getUser_2().getSid();
        ReturnMessage<ReadPageOutput> pageMsg = pageApi.read(sid, spid);
        
        retVal = pageMsg.getStatus();
        if (retVal == ServerParameter.STATUS_OK) {
            ReadPageOutput pgOutput = pageMsg.getData();
            pageMetaFromServer(pgOutput, context);
        }
        
        if (retVal == ServerParameter.STATUS_OK && bNotify)
            context.getContentResolver().notifyChange(QNoteProvider.uriPageTable, null);
        
        return retVal;
    }
    
    /**
     * Does the same as readPage, but passes the page's encryption code so encrypted pages can be
     * read. When the server answers STATUS_PWD_ERROR, onPostExecute sends SYNC_STATUS_PWD_ERROR
     * with this meta's spid in arg1.
     */
    public static synchronized int readPageWithEncryptCode(Context context, boolean bNotify, SyncParameter.ReadPageMeta meta, Handler syncHandler) {
        int retVal = 0;
        GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
        
        if (syncHandler != null) {
	        String status = context.getResources().getString(R.string.read_page);
	        Message msg = new Message();
			msg.what = Parameter.SYNC_STATUS_UPDATE;
			msg.obj = status;
			syncHandler.sendMessage(msg);
		}
        
        int spid = meta.spid ;
        String encrypt_code = meta.encrypt_code;
        PageApi pageApi = new PageApi(loginInfo.getHost());
        String sid = loginInfo.getUser_2().getSid();
        ReturnMessage<ReadPageOutput> pageMsg = pageApi.readWithEncryptCode(sid, spid,encrypt_code);
        retVal = pageMsg.getStatus();
        if (retVal == ServerParameter.STATUS_OK) {
            ReadPageOutput pgOutput = pageMsg.getData();
            pageMetaFromServer(pgOutput, context);
        }
        
        if (retVal == ServerParameter.STATUS_OK && bNotify)
            context.getContentResolver().notifyChange(QNoteProvider.uriPageTable, null);
        Log.d("Reynold","status:"+retVal);
        return retVal;
    }

    /**
     * Runs the same tag sweep as in loginDumpMeta on its own. Here each getTagPageList call
     * notifies the page-tag map URI itself, and the final uriTag notification happens only when
     * bNotify is true.
     */
    public static synchronized int getTagList(Context context, boolean bNotify, Handler syncHandler) {
    	Log.d("TEST_SAVE", "[QNoteSyncMachine2] - inside getTagList");
        GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
        
        TagApi tagApi = new TagApi(loginInfo.getHost());
        ReturnMessage<List<GetTagListOutput>> tagMsg = tagApi.list(
        		loginInfo.getUser_2().getSid());

        int retVal = tagMsg.getStatus();
        if (retVal == ServerParameter.STATUS_OK) {
            List<GetTagListOutput> tagList = tagMsg.getData();
            Log.d("TEST_SAVE", "[QNoteSyncMachine2] - taglist output, update all tag check");
            DBUtilityAP.updateAllTagCheckUpdate(context, loginInfo.getSettingID(), 0);
            for (int i = 0; i < tagList.size(); ++i) {
            	if (syncHandler != null) {
                    String status = context.getResources().getString(R.string.update_tag) + "\n" +
                    		i + "/" + tagList.size() + " ...";
                    Message msg = new Message();
                    msg.what = Parameter.SYNC_STATUS_UPDATE;
                    msg.obj = status;
                    syncHandler.sendMessage(msg);
                }
                GetTagListOutput tag = tagList.get(i);
                ContentValues cv = new ContentValues();
                if (tag.getTag_name().equals("")) {
                	cv.put("tag_name", " ");
                } else {
                	cv.put("tag_name", tag.getTag_name());
                }
                cv.put("st_id", tag.getTag_id());
                cv.put("tag_setting_id", loginInfo.getSettingID());
                cv.put("tag_check_update", 1);
                cv.put("tag_user_id", tag.getTag_user_id());
                // Update-then-insert keyed by the tag's server id within the setting. The page
                // list that follows needs this row, because getTagPageList does nothing when the
                // tag has no positive client id.
                if (DBUtilityAP.updateTagBySID(context, tag.getTag_id(), loginInfo.getSettingID(), cv) <= 0) {
                	// Tag not exists and need to insert
                	DBUtilityAP.insertTag(context, cv);
                }
                
                // request page list for each tag
                getTagPageList(context, tag.getTag_id(), true, null);
            }
            
            DBUtilityAP.deleteAllNonUpdateTag(context, loginInfo.getSettingID());
        }
        if (retVal == ServerParameter.STATUS_OK && bNotify)
        	context.getContentResolver().notifyChange(QNoteProvider.uriTag, null);
        
        return retVal;
    }

    /**
     * Rebuilds the page links of one tag. The tag's client id and its owner's user id are looked
     * up by server id stid, then the server's page list for that tag and owner is fetched. All
     * existing links of the tag are deleted and relinked only to pages stored locally. Returns
     * -100 when the tag is not stored locally.
     */
    public static synchronized int getTagPageList(Context context, int stid, boolean bNotify, Handler syncHandler) {
    	Log.d("TEST_SAVE", "[QNoteSyncMachine2] - inside getTagPageList");
        int retVal = -100;
        GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
        
        if (loginInfo != null) {
        	int settingID = loginInfo.getSettingID();
        	String sid = loginInfo.getUser_2().getSid();
        	TagApi tagApi = new TagApi(loginInfo.getHost());
        	
        	int ctid = DBUtilityAP.queryTagIDbyTagSID(context, stid, settingID);
        	// user id of the tag owner
        	int sharedUID = DBUtilityAP.queryUserIDbyTagSID(context, stid, settingID);
        	if (ctid > 0) {
        		ReturnMessage<List<GetTagPageOutput>> msg = tagApi.get_page(sid, stid, sharedUID);
        		retVal = msg.getStatus();
        		if (retVal == ServerParameter.STATUS_OK) {
        			List<GetTagPageOutput> pages = msg.getData();
        			// A null page list keeps the existing links, while an empty list clears them
        			// all.
        			if (pages != null) {
        				DBUtilityAP.deleteTagMapByTagCID(context, ctid);
        				for (int i = 0; i < pages.size(); ++i) {
        					GetTagPageOutput page = pages.get(i);
        					int spid = page.getPage_id();
        					String[] projection = {"cp_id"};
        					Cursor pgCur = DBUtilityAP.queryPageByPageSID(context, spid, settingID, projection);
        					if (pgCur.getCount() > 0) {
        						int cpid = DBUtilityAP.getFieldID(pgCur, "cp_id");
        						DBUtilityAP.insertTagMap(context, ctid, cpid);
        					}
        					
        					pgCur.close();
        				}
        			}
        		}
        	}
        }

        if (retVal == ServerParameter.STATUS_OK && bNotify) {
        	context.getContentResolver().notifyChange(QNoteProvider.uriPageTagMap, null);
        }

        return retVal;
    }

    /**
     * Downloads the calendar entries of one month (meta.year, meta.month) and applies them with
     * the same check-update sweep as loginDumpMeta. The reset is limited to that month's
     * millisecond window, from the first of the month up to the first of the next. Returns the
     * server status, or -100 without a login.
     */
    public static synchronized int getCalendarByMonth(Context context, boolean bNotify, SyncParameter.CalendarSyncMeta meta, Handler syncHandler) {
        int retVal = -100;
        GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
        
        if (loginInfo != null) {
        	int settingID = loginInfo.getSettingID();
        	String sid = loginInfo.getUser_2().getSid();
        	
        	CalendarApi cApi = new CalendarApi(loginInfo.getHost());
			CalendarQueryInput cqInput = new CalendarQueryInput();
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm");
            Calendar calendar = Calendar.getInstance();
            long start_time = 0;
            long end_time = 0;
            Date start_ret;
			try {
				start_ret = sdf.parse(meta.year + "-" + meta.month + "-01 00:00");
				calendar.setTime(start_ret);
			} catch (ParseException e) {
				// If the month string does not parse, the Calendar keeps the current time, so the
				// window starts now and ends one month later.
				Log.e(TAG, e.toString());
			}
            start_time = calendar.getTimeInMillis();
            
            // Calendar.add rolls the year over, so month 12 yields an end bound on the first of
            // the next year.
            calendar.add(Calendar.MONTH, 1);
            end_time = calendar.getTimeInMillis();
            
            // cqInput is sent with no dates set. The month is given only through the year and
            // month arguments.
            ReturnMessage<List<CalendarQueryOutput>> msg = cApi.query_by_month(sid, cqInput, meta.year, meta.month);
            retVal = msg.getStatus();
            if (retVal == ServerParameter.STATUS_OK) {
            	List<CalendarQueryOutput> cList = msg.getData();
            	DBUtilityAP.updateTimeCalendarCheckUpdate(context, 
                		0, start_time, end_time, loginInfo.getSettingID());
                for (int i = 0; i < cList.size(); ++i) {
                	CalendarQueryOutput cqOutput = cList.get(i);
                    String[] projection = new String[1];
                    projection[0] = "cp_id";
                    Cursor cur = DBUtilityAP.queryPageByPageSID(context, 
                    		cqOutput.getPage_id(), settingID, projection);
                    if (cur.getCount() > 0) {
                    	int cpid = DBUtilityAP.getFieldID(cur, "cp_id");
                    	ContentValues cv = new ContentValues();
                        cv.put("pageid", cpid);
                        cv.put("starttime", cqOutput.getStart_time());
                        cv.put("endtime", cqOutput.getEnd_time());
                        cv.put("descript", cqOutput.getDescription());
                        cv.put("c_calendar_id", cqOutput.getCalendar_id());
                        cv.put("c_all_day", cqOutput.getAll_day()?1:0);
                        cv.put("c_check_update", 1);
                        if (DBUtilityAP.updateCalendarByCalID(context, cv, 
                        		cqOutput.getCalendar_id(), cpid) <= 0) {
                        	DBUtilityAP.insertCalendar(context, cv, false);
                        }
                    }
                    cur.close();
                }
                // As in loginDumpMeta, this deletes every calendar row of the setting still
                // flagged 0, which after the monthly reset means entries in this month that the
                // server did not return.
                DBUtilityAP.deleteAllNonUpdateCalendar(context, 
                		loginInfo.getSettingID());
            	
            }
            
        }
        return retVal;
    }

    /**
     * Asks the server to create a public link for page spid and stores the returned link in the
     * local page row, notifying only when bNotify is true. Returns -100 when there is no session.
     */
    public static synchronized int publicPage(Context context, int spid, boolean bNotify, Handler syncHandler) {
        int retVal = -100;
        GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
        
        if (loginInfo != null) {
        	PageApi pageApi = new PageApi(loginInfo.getHost());
        	if (loginInfo.getUser_2() != null && loginInfo.getUser_2().getSid() != null) {
        		ReturnMessage<String> msg = pageApi.public_link(
        				loginInfo.getUser_2().getSid(), spid);
        		retVal = msg.getStatus();
        		if (retVal == ServerParameter.STATUS_OK) {
        			Cursor cur = DBUtilityAP.queryPageByPageSID(context, spid,
        					loginInfo.getSettingID());
        			// The PageInfoData comes from the page's local row, so the update writes back
        			// the same row with only the public link changed.
        			PageInfoData pgInfo = new PageInfoData(cur);
        			pgInfo.setPublicLink(msg.getData());
        			DBUtilityAP.updatePageByCID(context, pgInfo, bNotify);
        			cur.close();
        		}
        	}
        }
        return retVal;
    }

    /**
     * Asks the server to make page spid private and returns its status. Nothing local is written
     * here.
     */
    public static synchronized int privatePage(Context context, int spid, boolean bNotify, Handler syncHandler) {
    	int retVal = -100;
        GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
        
        if (loginInfo != null) {
        	PageApi pageApi = new PageApi(loginInfo.getHost());
        	if (loginInfo.getUser_2() != null && loginInfo.getUser_2().getSid() != null) {
        		ReturnMessage msg = pageApi.private_link(
        				loginInfo.getUser_2().getSid(), spid);
        		retVal = msg.getStatus();
        	}
        }
        return retVal;
    }
    
    /**
     * Returns the server's network info, or null when there is no session or the request fails.
     */
    public static synchronized GetSysNetworkOutput getSysNetwork(Context context, Handler syncHandler) {
    	GetSysNetworkOutput networkOutput = null;
        GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
        
        if (loginInfo != null) {
        	SysApi sysApi = new SysApi(loginInfo.getHost());
        	if (loginInfo.getUser_2() != null && loginInfo.getUser_2().getSid() != null) {
        		ReturnMessage<GetSysNetworkOutput> msg = sysApi.network(
        				loginInfo.getUser_2().getSid());
        		if (msg.getStatus().intValue() == ServerParameter.STATUS_OK) {
        			networkOutput = msg.getData();
        		}
        	}
        }
        return networkOutput;
    }

    /**
     * Sends the device's default locale, mapped by LocaleUtility to the server's language code, as
     * the session language. Returns -100 when there is no session.
     */
    public static synchronized int setLang(Context context, Handler syncHandler) {
    	int retVal = -100;
        GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
        
        if (loginInfo != null) {
        	LangApi api = new LangApi(loginInfo.getHost());
        	if (loginInfo.getUser_2() != null && loginInfo.getUser_2().getSid() != null) {
        		String localeString = LocaleUtility.getNotestationLang(Locale.getDefault().toString());
        		ReturnMessage msg = api.setLang(loginInfo.getUser_2().getSid(), localeString);
        		retVal = msg.getStatus();
        	}
        }
        return retVal;
    }
    
    /**
     * Applies one book's server meta to the local database. Books list outputs from getBooks reach
     * here as DumpBookMetaOutput. A disabled book (enable == 0) is removed along with its pages
     * and notes. Otherwise the book row is updated or inserted with updateCheck set, and its
     * co-author rows are rebuilt from the server list. Returns true unless there is no login.
     */
    private static boolean bookMetaFromServer(DumpBookMetaOutput bkOutput, Context context) {
        boolean bSyncSuccess = false;
        GlobalSettingsApplication loginInfo;
		
		try {
			loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
		} catch (ClassCastException e) {
			loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
		}
		
        if (loginInfo != null) {
            int settingID = loginInfo.getSettingID();
            if (bkOutput.getEnable() != null && bkOutput.getEnable().intValue() == 0) {
            	// enable = false, delete local copy
            	Cursor cur = DBUtilityAP.queryBookByBookSID(context, bkOutput.getBook_id(), settingID);
            	// Children go first: pages, then notes, then the book, so no page or note is left
            	// pointing at a deleted client book id.
            	if (cur.getCount() > 0) {
            		int cbid = DBUtilityAP.getFieldID(cur, 
        					"cb_id");
            		DBUtilityAP.deletePageByBookCID(context, cbid);
                	DBUtilityAP.deleteNoteByBookCID(context, cbid);
                	DBUtilityAP.deleteBookByBookCID(context, cbid);
            	}
            	cur.close();
            	
            	bSyncSuccess = true;
            } else {
            	BookInfoData bkInfoData = new BookInfoData();
	            bkInfoData.setBookSID(bkOutput.getBook_id());
				bkInfoData.setBookName(bkOutput.getBook_name());
				bkInfoData.setBookCreateTime(bkOutput.getCreate_time().toString());
				bkInfoData.setBookUpdateTime(bkOutput.getUpdate_time().toString());
				bkInfoData.setAuthority(Authority.covertAuthfromServer(bkOutput.getAuthority()));
				bkInfoData.setSettingID(settingID);
				bkInfoData.setBookType(bkOutput.getBook_type());
				bkInfoData.setSyncDone(true);
				
				// System books get sort -1, so the server's sort value is ignored for them.
				if (bkInfoData.getBookType() == ServerParameter.BOOK_TYPE_SYSTEM) {
					bkInfoData.setBookSort(-1);
				} else {
					bkInfoData.setBookSort(bkOutput.getSort());
				}
				
				bkInfoData.setVer(bkOutput.getVer());
				bkInfoData.setBookCreator(bkOutput.getCreator());
				// The default flag is taken only when the current user owns the book. For a shared
				// book it stays at PageInfoData's default.
				if (bkOutput.getIs_default()) {
					if (bkOutput.getAuthority().intValue() == ServerParameter.BOOK_AUTH_OWNER) {
						bkInfoData.setIsDefault(bkOutput.getIs_default());
					}
				}
				
				bkInfoData.setUpdateCheck(true);
				
				// updateBookBySID returns the rows changed. 0 or less means the book is new to
				// this device and is inserted.
				if (DBUtilityAP.updateBookBySID(context, bkInfoData, false) <= 0) {
					// Book not exists and need to insert
					DBUtilityAP.insertBookTable(context, bkInfoData, false);
				}
				
				// The client id is read back after the write because the insert path does not
				// return it here, and co-author rows are keyed by it.
				Cursor bkCur = DBUtilityAP.queryBookByBookSID(context,
						bkOutput.getBook_id() , settingID);
				int clientBookID = DBUtilityAP.getFieldID(bkCur, 
						"cb_id");
				bkCur.close();
				
				List<CoAuthor> coAuthorList = bkOutput.getCoAuthorList();
				// Co-authors are replaced outright, old rows deleted and the current list
				// inserted. An empty list leaves the book with none.
				DBUtilityAP.deleteCoAuthorByBookCID(context, clientBookID);
				if (coAuthorList.size() > 0) {
					ContentValues[] cvList = new ContentValues[coAuthorList.size()];
					for (int i = 0; i < coAuthorList.size(); ++i) {
						CoAuthor coAuthor = coAuthorList.get(i);
						
                        // get uid from share member list
                        Cursor cur = DBUtilityAP.queryShareMemberByUserName(context,
                        		coAuthor.getUser_name(), settingID);
                        // Co-authors are matched to local users by name among the share members,
                        // which loginDumpMeta stores before any book is applied. A name with no
                        // share-member row leaves its slot in cvList null.
                        if (cur.getCount() > 0) {
                        	int uid = DBUtilityAP.getFieldID(cur, 
                            		"share_uid");
                        	ContentValues cv = new ContentValues();
                            cv.put("coAuthor_book_id", clientBookID);
                            cv.put("coAuthor_share_type",
                            		Authority.covertAuthfromServer(coAuthor.getShareType()));
                            cv.put("coAuthor_uid", uid);

                            cvList[i] = cv;
                        }
                        
                        cur.close();
                    }
					DBUtilityAP.bulkInsertCoAuthor(context, cvList);
				}
				
                bSyncSuccess = true;
            }
        }
        return bSyncSuccess;
    }

    /**
     * Applies one note's server meta. A disabled note is removed with its pages. Otherwise the
     * note is written only if its parent book is stored locally, with the book's client id as the
     * link. A missing book returns true without writing anything.
     */
    private static boolean noteMetaFromServer(DumpNoteMetaOutput ntOutput, Context context) {
        boolean bSyncSuccess = false;
        GlobalSettingsApplication loginInfo;
		
		try {
			loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
		} catch (ClassCastException e) {
			loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
		}
        
        if (loginInfo != null) {
            int settingID = loginInfo.getSettingID();
            if (ntOutput.getEnable() != null && ntOutput.getEnable().intValue() == 0) {
            	// enable = false, delete local copy
            	Cursor cur = DBUtilityAP.queryNoteByNoteSID(context, ntOutput.getNote_id(), settingID);
            	if (cur.getCount() > 0) {
            		int cnid = DBUtilityAP.getFieldID(cur, 
        					"cn_id");
            		// Pages are deleted before the note so none is left pointing at the removed
            		// client note id.
            		DBUtilityAP.deletePageByNoteCID(context, cnid);
                	DBUtilityAP.deleteNoteByNoteCID(context, cnid);
            	}
            	cur.close();
            	
            	bSyncSuccess = true;
            } else {
            	NoteInfoData ntInfoData = new NoteInfoData();
                Cursor bkCur = DBUtilityAP.queryBookByBookSID(context, ntOutput.getBook_id(), settingID);
                
                if (bkCur != null) {
                	int cbid = -1;
                	if (bkCur.getCount() > 0) {
                		// book exists !
                		bkCur.moveToFirst();
                		cbid = bkCur.getInt(bkCur.getColumnIndex("cb_id"));
                		ntInfoData.setBookID(cbid);
                	}
                	bkCur.close();
                	
                	if (cbid < 0) {
                		// book not exists, do nothing
                		return true;
                	}
                }
                
                ntInfoData.setNoteSID(ntOutput.getNote_id());
                ntInfoData.setNoteName(ntOutput.getNote_name());
                ntInfoData.setNoteCreateTime(ntOutput.getCreate_time().toString());
                ntInfoData.setNoteUpdateTime(ntOutput.getUpdate_time().toString());
                ntInfoData.setSettingID(settingID);
                ntInfoData.setNoteType(ntOutput.getNote_type());
                ntInfoData.setNoteDefaultPageType(ntOutput.getDefault_page_type());
                ntInfoData.setNoteSort(ntOutput.getSort());
                ntInfoData.setNoteVer(ntOutput.getVer());
                ntInfoData.setColor(ntOutput.getColor());
                ntInfoData.setIsDefault(ntOutput.getIs_default());
                ntInfoData.setUpdateCheck(true);
                ntInfoData.setSyncDone(true);

                // Update by server id, insert when no row changed, as for books.
                if (DBUtilityAP.updateNoteBySID(context, ntInfoData, false) <= 0)
                    DBUtilityAP.insertNoteTable(context, ntInfoData, false);
                
                bSyncSuccess = true;
            }
            
        }
        return bSyncSuccess;
    }
    
    /**
     * Applies one page's server meta; list, dump, tag-page and full-read outputs all arrive here.
     * Disabled pages are deleted. Pages whose book or note is not stored locally return true
     * without writing. Otherwise meta, summary, cover and version are updated on the existing row
     * or a new one. For full reads it also stores changed content and rebuilds the page's tag
     * links and attachment rows. Finally, if the page is the one registered with setVerSetting and
     * its version changed, versionHandler is signaled.
     */
    private static boolean pageMetaFromServer(DumpPageMetaOutput pgOutput, Context context) {
        boolean bSyncSuccess = false;
        
        GlobalSettingsApplication loginInfo;
    	int pageCID=-1;
        PageInfoData pgInfoData = null;
        
        try {
			loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
		} catch (ClassCastException e) {
			loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
		}
        
        if (loginInfo != null) {
            int settingID = loginInfo.getSettingID();
            // The server version comes from the settings row written by loginUser and decides
            // below whether list outputs may carry the public link.
            Cursor settingCur = DBUtilityAP.querySettingsCursor(context, settingID);
        	String noteStationVer = DBUtilityAP.getFieldText(settingCur, "Settings_NoteStation_Ver");
        	settingCur.close();
        	
            // A disabled page returns before pgInfo is assigned, so getPageInfo keeps the previous
            // page.
            if (pgOutput.getEnable() != null && pgOutput.getEnable().intValue() == 0) {
            	// enable = false, delete local copy
            	String[] projection = new String[1];
            	projection[0] = "cp_id";
            	Cursor cur = DBUtilityAP.queryPageByPageSID(context, pgOutput.getPage_id().intValue(), settingID, projection);
            	if (cur.getCount() > 0) {
            		DBUtilityAP.deletePageByPageCID(context, 
            				DBUtilityAP.getFieldID(cur, "cp_id"));
            	}
            	cur.close();
            	
            	return true;
            }
            
        	// An existing row is loaded so its local-only fields, such as client id, content and
        	// image location, survive the update. A new page starts from an empty PageInfoData
        	// holding only the server id.
        	Cursor pgCur = DBUtilityAP.queryPageByPageSID(context, pgOutput.getPage_id().intValue(), settingID);
        	
        	if (pgCur.getCount() > 0) {
        		pgInfoData = new PageInfoData(pgCur);
        	} else {
        		pgInfoData = new PageInfoData();
        		pgInfoData.setServerPageID(pgOutput.getPage_id());
        	}
        	pgCur.close();
        	
            // pgInfo is assigned before the book and note checks, so it changes even for a page
            // that is then skipped.
            pgInfo = pgInfoData;
    		// The old version decides whether the page counts as updated. For example, a local
    		// version 4 against a server version 5 sets pageUpdate. With 5 against 5 a full read
    		// does not rewrite the content and versionHandler is not signaled.
    		int oldVer = pgInfoData.getVer();
            Cursor bkCur = DBUtilityAP.queryBookByBookSID(context, pgOutput.getBook_id(), settingID);
            
            if (bkCur != null) {
            	int cbid = -1;
            	if (bkCur.getCount() > 0) {
            		// book exists !
            		bkCur.moveToFirst();
            		cbid = bkCur.getInt(bkCur.getColumnIndex("cb_id"));
            		pgInfoData.setBookID(cbid);
            	}
            	bkCur.close();
            	
            	if (cbid < 0) {
            		// book not exists, do nothing
            		return true;
            	}
            }
            
            // check note sid
            Cursor ntCur = DBUtilityAP.queryNoteByNoteSID(context, pgOutput.getNote_id(), settingID);
            // As with the book, the note must exist locally. Otherwise the page is skipped and
            // true is returned.
            if (ntCur != null) {
            	int cnid = -1;
            	if (ntCur.getCount() > 0) {
					// note exists !
					ntCur.moveToFirst();
					cnid = ntCur.getInt(ntCur.getColumnIndex("cn_id"));
					pgInfoData.setNoteID(cnid);
				} 
            	ntCur.close();
            	
            	if (cnid < 0) {
            		return true;
            	}
            }
        	
        	pgInfoData.setPageName(pgOutput.getPage_name());
        	pgInfoData.setCreateTime(pgOutput.getCreate_time().toString());
        	pgInfoData.setUpdateTime(pgOutput.getUpdate_time().toString());
        	pgInfoData.setSettingID(settingID);
        	pgInfoData.setPageType(pgOutput.getPage_type());
        	pgInfoData.setPageSort(pgOutput.getSort());
        	pgInfoData.setVer(pgOutput.getVer());
        	pgInfoData.setAppTtpe(pgOutput.getApp_type());
        	pgInfoData.setSyncDone(true);
        	pgInfoData.setEncrypt(pgOutput.getEncrypt());
        	pgInfoData.setEncrypt_code_MD5(pgOutput.getEncrypt_code());
        	
        	if(oldVer != pgInfoData.getVer()){
        		pgInfoData.setPageUpdate(true);	
        	}
        	
        	// public_link is taken from the meta only if NS version is later than 1.0.68
        	int verCompare = VersionUtility.versionCompare(noteStationVer, "1.0.68");
        	if (pgOutput instanceof ReadPageOutput || verCompare == 1) 
        		pgInfoData.setPublicLink(pgOutput.getPublic_link());
        	// Tag-page outputs leave the summary untouched. Other outputs set it from the server
        	// for unencrypted pages and clear it for encrypted ones; any other encrypt value
        	// leaves it unchanged.
        	if (!(pgOutput instanceof GetTagPageOutput)) {
        		if (pgOutput.getEncrypt().intValue() == Parameter.TYPE_NOT_ENCRYPTED_PAGE)
        			pgInfoData.setSummary(pgOutput.getSummary());
        		else if(pgOutput.getEncrypt().intValue() == Parameter.TYPE_ENCRYPTED_PAGE)
        			pgInfoData.setSummary("");
        	}
        	
        	String cover = pgOutput.getCover_url();
			if (cover != null && !cover.trim().equals("")) {
				// The server's base-URL placeholder is replaced by the host. If the result still
				// lacks "http", the app's HTTP protocol prefix is added in front, so a value such
				// as "/thumb/5.jpg" becomes an address with a scheme.
				cover = cover.replace("@@_BASE_URL_@@", loginInfo.getHost());
				if (!TextUtils.isEmpty(cover) && !(cover.equalsIgnoreCase("null"))) {
					if (!cover.contains("http")) {
						cover = loginInfo.getHttpProtocol() + cover;
					}
				}
				// A changed cover URL clears the cached image location so the new cover is
				// fetched. An empty cover clears it as well.
				if (!cover.equals(pgInfoData.getCoverUrl())) {
					pgInfoData.setImgLoc(null);
				}
			} else {
				pgInfoData.setImgLoc(null);
			}
			
			// At this point getCoverUrl still returns the old URL, because setCoverUrl runs below.
			// When it differs from the new one and the page has a client id, the cached thumbnail
			// <client id>.jpg is deleted.
			if (pgInfoData.getCoverUrl() != null && !pgInfoData.getCoverUrl().equals(cover)) {
				if(pgInfoData.getPageID()>=0){
					// remove the outdated cover thumbnail
					File SDCard = Environment.getExternalStorageDirectory();
					File tFile = new File(SDCard.getParent() + "/" + SDCard.getName() + "/Qnotes/thumb/" + pgInfoData.getPageID() + ".jpg");
					FileUtility.deleteFile(tFile);
				}
			}
        	
        	// Encrypted pages store an empty cover URL, so no cover is shown for them.
        	if (pgOutput.getEncrypt().intValue() == Parameter.TYPE_NOT_ENCRYPTED_PAGE)
        		pgInfoData.setCoverUrl(cover);
        	else if(pgOutput.getEncrypt().intValue() == Parameter.TYPE_ENCRYPTED_PAGE)
        		pgInfoData.setCoverUrl("");
        	
            pgInfoData.setUpdateCheck(true);
            String parsedContent = null;
        	
            // Content is stored only for full reads whose version changed. It is converted from
            // server to client markup and kept in parsedContent for the parse step after the row
            // exists.
            if (pgOutput instanceof ReadPageOutput && pgInfoData.getPageUpdate()) {
            	String clientPageContent = "";
        		if (pgOutput instanceof ReadPageOutput)
        			clientPageContent = ServerClientXmlMap.sXmltoCXml(((ReadPageOutput) pgOutput).getContent());
        		parsedContent = clientPageContent;
        		pgInfoData.setPageContent(clientPageContent);
        		pgInfoData.setPageUpdate(true);
            }
        	
            // An update that changes no rows means the page is new. insertPage returns the new row
            // id, which becomes the page's client id for the content parse and the handler check
            // below.
            if (DBUtilityAP.updatePageBySID(context, pgInfoData, false) <= 0) {
            	long pageID = DBUtilityAP.insertPage(context, pgInfoData, false);
            	pgInfoData.setPageID((int) pageID);
            }
            if (parsedContent != null) {
            	// The content's embedded items are parsed into their own tables, keyed by the
            	// client page id, so this must run after the insert.
            	ServerClientXmlMap.ParseCXmlTagToDB(
            			parsedContent, pgInfoData.getPageID(), context);
            }
            
            // Only full reads carry tag and attachment lists, so only they rebuild the page's tag
            // links and attachment rows.
            if (pgOutput instanceof ReadPageOutput) {
            	// parse tag
            	Log.d("utf8FileName","utf8FileName");
            	String[] projection = new String[1];
            	projection[0] = "cp_id";
            	pgCur = DBUtilityAP.queryPageByPageSID(context, pgOutput.getPage_id().intValue(), settingID, projection);
            	// All tag links of this page are dropped first and recreated from the server's
            	// list, so tags removed on the server disappear here.
            	DBUtilityAP.deleteTagMapByPageCID(context, DBUtilityAP.getFieldID(pgCur, "cp_id"));
                List<GetPageListTagOutput> tagList = pgOutput.getTag_list();
                if (tagList.size() > 0) {
                    for(int i = 0; i < tagList.size(); ++i) {
                        GetPageListTagOutput tag = tagList.get(i);
                        ContentValues cv = new ContentValues();
                        Log.d("TEST_SAVE", "[QNoteSyncMachine2] - tag from api: " + tag.getTag_name());
                        if (tag.getTag_name().equals("")) {
                        	cv.put("tag_name", " ");
                        } else {
                        	cv.put("tag_name", tag.getTag_name());
                        }
                        cv.put("st_id", tag.getTag_id());
                        cv.put("tag_setting_id", loginInfo.getSettingID());
                        cv.put("tag_check_update", 1);
                        // New tags created from a page are owned by the current user's
                        // share-member uid, found by the login user name.
                        Cursor memberCur = DBUtilityAP.queryShareMemberByUserName(context, 
                        		loginInfo.getUserName(), loginInfo.getSettingID());
                        cv.put("tag_user_id", 
                        		DBUtilityAP.getFieldID(memberCur, "share_uid"));
                        memberCur.close();
                        // if Tag not exists than insert
                        int tagID = -1;
                        // The tag is found by name first. If that lookup throws, it is looked up
                        // by server id instead, and it is inserted only when neither finds a
                        // positive id.
                        try {
                        	tagID = DBUtilityAP.queryTagIDbyTagName(context, tag.getTag_name(), settingID);
                        } catch (Exception e) {
                            e.printStackTrace();
                            tagID = DBUtilityAP.queryTagIDbyTagSID(context, tag.getTag_id(), settingID);
                        }
                        
                        if (tagID <= 0) {
                        	tagID = (int) DBUtilityAP.insertTag(context, cv);
                        }
                        
                        DBUtilityAP.insertTagMap(context, tagID, DBUtilityAP.getFieldID(pgCur, "cp_id"));
                    }
                }
				
                // Attachment sweep: all of the page's attachment rows are reset to 0, each
                // returned file is written with file_check_update 1, and deleteAllNonUpdateAttach
                // removes the rest.
                DBUtilityAP.updateAllPageAttachCheckUpdate(context, DBUtilityAP.getFieldID(pgCur, "cp_id"), 0);
                List<FileOutput> attachList = ((ReadPageOutput) pgOutput).getAttach_list();
                for(int i = 0; i < attachList.size(); ++i) {
                    FileOutput fileOutput = attachList.get(i);
                    ContentValues cv = new ContentValues();
                    cv.put("sa_id", fileOutput.getFile_id());

                    String utf8FileName = fileOutput.getFile_name();
                    if (utf8FileName != null) {
						Charset.forName("UTF-8").encode(utf8FileName);
					}
                    cv.put("file_name", fileOutput.getFile_name());
                    cv.put("file_size", fileOutput.getFile_size());
                    cv.put("ext", fileOutput.getExt());
                    cv.put("file_time", fileOutput.getFile_time());
                    cv.put("mime", fileOutput.getMime());
                    cv.put("page_id", DBUtilityAP.getFieldID(pgCur, "cp_id"));
                    cv.put("file_check_update", 1);
                    // The attachment type comes from the file extension through getFileType.
                    cv.put("type", getFileType(fileOutput.getExt()));
                    String fileURL = "";
                    // The download URL depends on the server version. For versionCompare results
                    // 0, 1 or 3 against "2.0.0" it ends in the file id; otherwise it ends in the
                    // file name. Both forms follow item-<server page id>/attachement/read/ under
                    // the host.
                    String NSversion = VersionUtility.getNoteStationVer(context);
                    int versionCompare = VersionUtility.versionCompare(NSversion, "2.0.0");
                    if(versionCompare == 0 || versionCompare == 1 || versionCompare == 3){
                    	Log.d("pageMeta","versionCompare =  "+versionCompare);
                    	Log.d("pageMeta", "fileOutput.getFile_id() =  "+fileOutput.getFile_id());
                    	fileURL = loginInfo.getHost() + "api/v1/page/item-"
                    			+ pgOutput.getPage_id() + "/attachement/read/"+fileOutput.getFile_id();
    				}else{
                    	Log.d("pageMeta","versionCompare =  "+versionCompare);
                    	Log.d("pageMeta", "fileOutput.getFile_id() =  "+fileOutput.getFile_id());
                    	fileURL = loginInfo.getHost() + "api/v1/page/item-"
        						+ pgOutput.getPage_id() + "/attachement/read/"+fileOutput.getFile_name();
    				}
                    Log.d("pageMeta",""+fileURL);
                    cv.put("file_url",fileURL);
                    // Update by client page id and server file id, insert when no row changed.
                    if (DBUtilityAP.updatePageAttachBySID(context, 
                    		DBUtilityAP.getFieldID(pgCur, "cp_id"), fileOutput.getFile_id(), cv) <= 0) {
                        DBUtilityAP.insertAttach(context, cv);
                    }
                }
                DBUtilityAP.deleteAllNonUpdateAttach(context, DBUtilityAP.getFieldID(pgCur, "cp_id"));
                pgCur.close();
            }
            
            bSyncSuccess = true;
            pageCID = pgInfoData.getPageID();
        }
        // The signal is sent only when the page was written, its client id equals the id
        // registered through setVerSetting, a handler is set and its version changed. The message
        // is empty, so receivers read the page through getPageInfo, which returns this same
        // object.
        if (bSyncSuccess && pgInfoData != null 
				&& syncPageID >= 0 && syncPageID == pageCID
				&& versionHandler != null && pgInfoData.getPageUpdate()) {
			versionHandler.sendMessage(new Message());
		}

        return bSyncSuccess;
    }
    
    /**
     * Uploads the local images of a page's server-format content and returns the content with
     * their src attributes rewritten. Each img whose src starts with "/" and names an existing
     * file is sent with add_image. The returned markup is parsed, its image src replaces the local
     * one, and an image-cache row maps the server URL to the local file. If the content does not
     * parse, it is returned unchanged.
     */
    private static String handlePageImage(Context context, String content, int spid) {
    	String uploadImgContent = content;
    	GlobalSettingsApplication loginInfo;
    	try {
			loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
		} catch (ClassCastException e) {
			loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
		}
		
    	if (loginInfo != null) {
    		DomBuilder domBuilder = new DomBuilder();
    		Document doc = domBuilder.domBuildFromContent(content);
    		
    		if (doc != null) {
    			NodeList imgNodeList = doc.getElementsByTagName("img");
    			PageApi pgApi = new PageApi(loginInfo.getHost());
    			
    			for (int i  = 0 ; i < imgNodeList.getLength(); ++i) {
    				
    				NamedNodeMap attr  = imgNodeList.item(i).getAttributes();
    				if (attr != null) {
    					Node srcNode = attr.getNamedItem("src");
    					if (srcNode != null) {
    						String src = srcNode.getNodeValue();
    						// Only absolute file paths count as local. Images already rewritten to
    						// server URLs fail this test, so they are not uploaded again on a
    						// later edit.
    						if (src.startsWith("/")) { // is a local file?
    							
    							File file = new File(src);
    							if (file.exists()) {
    								String url = pgApi.add_image(
    				        				loginInfo.getUser_2().getSid(), spid, file);
    								Log.d("onlineurl","" + url);
    								// The server's reply is wrapped in a body element so it parses
    								// as one document.
    								url = "<body>" + url + "</body>";
    								
    								// replace related url attribute
    								DomBuilder domBuilder2 = new DomBuilder();
        				    		Document imgUrlDoc = domBuilder2.domBuildFromContent(url);
        				    		if (imgUrlDoc != null) {
        				    		
        				    			NodeList nodeList = imgUrlDoc.getElementsByTagName("img");
        				    			// When the reply has no img elements, image elements are
        				    			// used instead.
        				    			if (nodeList.getLength() <= 0) {
        				    				nodeList = imgUrlDoc.getElementsByTagName("image");
        				    			}
        				    			// When the reply holds several image elements, each one
        				    			// overwrites srcNode, so the last src wins.
        				    			for (int j = 0; j < nodeList.getLength(); ++j) {
        				    				NamedNodeMap attr2 = nodeList.item(j).getAttributes();
        				    				Node nodeAttr = attr2.getNamedItem("src");
        				    				if (nodeAttr != null) {
        				    					String webSrc = nodeAttr.getNodeValue();
        				    					srcNode.setNodeValue(webSrc);
        				    					
        				    					// add to image cache
        						        		ContentValues cv = new ContentValues();
        						        		String[] proj = new String[] { "cp_id" };
        						        		Cursor cur = DBUtilityAP.queryPageByPageSID(context, spid, loginInfo.getSettingID(),
        						        				proj);
        						        		int cpid = DBUtilityAP.getFieldID(cur, "cp_id");
        						        		cur.close();
        						        		cv.put("img_cache_page_id", cpid);
        						        		cv.put("img_cache_url", webSrc);
        						        		Log.d("Reynold","SycnMachine2 url:"+ webSrc);
        						        		cv.put("img_cache_file", src);
        						        		Log.d("Reynold","SycnMachine2 file:"+ src);
        						        		cv.put("img_cache_time", new Date().getTime());
        						        		// The cache row is keyed by local file path and
        						        		// updated if present, inserted otherwise.
        						        		if (DBUtilityAP.updateImgCacheByFile(context, cv, src) <= 0) {
        						        			DBUtilityAP.insertImgCache(context, cv);
        						        		}
        				    				}
        				    			}
        				    		}
        						}
    						}
    					}
    				}
    			}
    			
    			// The whole document, including any src changes, is serialized back to text
    			// through the same DomBuilder that parsed it.
    			uploadImgContent = domBuilder.domtoString(doc);
    		}
    	}
    	return uploadImgContent;
	    
    }

    /**
     * Reconciles one page's attachments with the server, looked up by server page id spid. Rows
     * with file_check_update > 0 and no server id are uploaded from the path in file_url, and the
     * server fields are then saved. Rows flagged 0 are removed from the server if they were
     * uploaded and are always deleted locally. Returns 0 when nothing failed, the last failing
     * status otherwise, or -100 without a login. Nothing is sent while isAllupload() is false.
     */
    private static int handlePageAttach(Context context, int spid) {
    	int retVal = -100;
        GlobalSettingsApplication loginInfo;
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
        
        if (loginInfo != null) {
        	
        	int settingID = loginInfo.getSettingID();
            if (loginInfo.getIsTrialVersion()) {
                Cursor settingCur = DBUtilityAP.queryTrialSettingsCursor(context);
                settingID = DBUtilityAP.getFieldID(settingCur, "Settings_ID");
                settingCur.close();
            }
        	String[] projection = new String[1];
        	projection[0] = "cp_id";
        	Cursor pgCur = DBUtilityAP.queryPageByPageSID(context, spid, settingID, projection);
        	int cpid = DBUtilityAP.getFieldID(pgCur, "cp_id");
        	Cursor attachCur = DBUtilityAP.queryAllAttachByPageCID(context, cpid);
        	retVal = 0;
        	
        	loginInfo.getDonotUploadAttachmentIdList();
        	
        	if(loginInfo.isAllupload()==false)
        	{
        		Log.d("Reynold","handle attach "+cpid);
        		pgCur.close();
        		attachCur.close();
        	}
        	else
        	{
        	
	        	attachCur.moveToFirst();
	        	while (!attachCur.isAfterLast()) {
	        		String serverId = attachCur.getString(attachCur.getColumnIndex("sa_id"));
	        		boolean bUploaded = false;
	        		// A blank or null sa_id means the file was never uploaded.
	        		if (serverId != null && !serverId.trim().equals(""))
	        			bUploaded = true;
	        		boolean bExsit = false;
	        		if (attachCur.getInt(attachCur.getColumnIndex("file_check_update")) > 0)
	        			bExsit = true;
	        		// For an attachment that has not been uploaded, file_url holds the local file
	        		// path. After an upload outside the trial version it is replaced by the server
	        		// URL.
	        		String filePath = attachCur.getString(attachCur.getColumnIndex("file_url"));
	        		String sid = loginInfo.getUser_2().getSid();
	        		
	        		if (bExsit) {
	        			if (!bUploaded) {
	        				// file exists, not uploaded, upload to server
	        				File file = new File(filePath);
	        				// A missing local file is skipped silently and does not change the
	        				// result.
	        				if (file.exists()) {
		        				PageApi pgApi = new PageApi(loginInfo.getHost());
		        				ReturnMessage<AttachFileOutput> msg = pgApi.add_attachement(sid, spid, file);
		        				
		        				if (msg.getStatus().intValue() == ServerParameter.STATUS_OK) {
		        					AttachFileOutput atOutput = msg.getData();
		        					ContentValues cv = new ContentValues();
		                            cv.put("sa_id", atOutput.getFile_id());
		                            cv.put("file_name", atOutput.getFile_name());
		                            cv.put("file_size", atOutput.getFile_size());
		                            cv.put("ext", atOutput.getExt());
		                            cv.put("file_time", atOutput.getFile_time());
		                            cv.put("mime", atOutput.getMime());
		                            cv.put("file_check_update", 1);
		                            // In the trial version file_url is not rewritten, so the row
		                            // keeps its local path.
		                            if (!loginInfo.getIsTrialVersion()) {
		                            	 String fileURL = "";
			                             String NSversion = VersionUtility.getNoteStationVer(context);
			                             int versionCompare = VersionUtility.versionCompare(NSversion, "2.0.0");
			                             // Here only versionCompare results 0 or 1 select the
			                             // id-based URL. Other results use the file name.
			                             if(versionCompare == 0 || versionCompare == 1){
						                	Log.d("handlePage","versionCompare =  "+versionCompare);
						                	fileURL = loginInfo.getHost() + "api/v1/page/item-"
						                			+ spid + "/attachement/read/"+atOutput.getFile_id();	
						            	}else{
						                	Log.d("handlePage","versionCompare =  "+versionCompare);
						                	fileURL = loginInfo.getHost() + "api/v1/page/item-"
						                			+ spid + "/attachement/read/"+atOutput.getFile_name();
						            	}
						                cv.put("file_url",fileURL);
						                Log.d("handlePage",""+fileURL);
		                            }
		                            DBUtilityAP.updatePageAttachByCID(context, 
		                            		attachCur.getInt(attachCur.getColumnIndex("ca_id")), cv);
		                            
		        				} else {
		        					// A failed upload records its status but the loop continues,
		        					// so later attachments are still tried.
		        					retVal = msg.getStatus();
		        				}
	        				}
	        			}
	        		} else {
	        			// attachment no longer exists locally, remove it from server if it was uploaded
	        			if (bUploaded) {
	        				PageApi pgApi = new PageApi(loginInfo.getHost());
	        				ReturnMessage<AttachFileOutput> msg = null;
	        				// NS 2.0.0 and later remove attachments by id, older ones by file name
	        				if (!loginInfo.getIsTrialVersion()) {
			                	String NSversion = VersionUtility.getNoteStationVer(context);
			                	int versionCompare = VersionUtility.versionCompare(NSversion, "2.0.0");
			                	if(versionCompare == 0 || versionCompare == 1){
			                		msg = pgApi.rm_attachement(sid, spid, 
				        					attachCur.getString(attachCur.getColumnIndex("sa_id")));
			                	}else{
			                		msg = pgApi.rm_attachement(sid, spid, 
				        					attachCur.getString(attachCur.getColumnIndex("file_name")));
			                	}
		                    }
	        				// In the trial version msg stays null, no removal request is made, and
	        				// the local row is still deleted below.
	        				if (msg != null && msg.getStatus().intValue() != ServerParameter.STATUS_OK) {
	        					// failed to remove file in server
	        					retVal = msg.getStatus();
	        				}
	        			}
	        			
	        			// The local row is deleted whether or not the server removal succeeded.
	        			DBUtilityAP.deleteAttachByCID(context, 
	        					attachCur.getInt(attachCur.getColumnIndex("ca_id")));
	        		}
	        		
	        		attachCur.moveToNext();
	        	}
	        	pgCur.close();
	        	attachCur.close();
        	}
        }
        return retVal;
    }
    
    /**
     * Entry point for service callers. It behaves exactly like syncAction.
     */
    public static WeakReference<AsyncTask<Object, Object, Object>> syncActionForService(
        Context context, int actionCode, Object meta, Handler syncHandler, int syncId) {
	    return syncAction(context, actionCode, meta, syncHandler, syncId);
    }
	
	/**
	 * Starts one sync action in the background and returns at once. The action code picks the
	 * method; meta carries its argument; syncHandler receives progress and the final status;
	 * syncId is echoed in the final message's obj.
	 */
	public static WeakReference<AsyncTask<Object, Object, Object>> syncAction(
		Context context, int actionCode, Object meta, Handler syncHandler, int syncId) {
		AsyncTask<Object, Object, Object> task = new SyncActionAsyncTask(context, actionCode, meta, syncHandler, syncId);
		// executeOnExecutor queues the task on the one-thread executor, so actions run one after
		// another in submission order.
		task.executeOnExecutor(SYNC_TASK_EXECUTOR);
		// The caller gets only a weak reference, so holding it does not keep the task object
		// reachable after it finishes.
		return new WeakReference<AsyncTask<Object, Object, Object>>(task);
	}
	
	private static void notifyAllTable(Context context) {
        context.getContentResolver().notifyChange(QNoteProvider.uriBookTable, null);
        context.getContentResolver().notifyChange(QNoteProvider.uriNoteTable, null);
        context.getContentResolver().notifyChange(QNoteProvider.uriPageTable, null);
        context.getContentResolver().notifyChange(QNoteProvider.uriTag, null);
        context.getContentResolver().notifyChange(QNoteProvider.uriTodoList, null);
        context.getContentResolver().notifyChange(QNoteProvider.uriSchedule, null);
    }
	
	/**
	 * Queues a pending sync action in the local sync table with sync_is_sync 0 and returns the new
	 * row id. In the trial version nothing is stored and -1 is returned.
	 */
	public static long addSyncAction(Context context, String sid, String cid,
			int action, int ext1, int ext2) {
		Log.d("TEST_SAVE", "[QNoteSyncMachine2] - inside addSyncAction");
        long retVal = -1;
        GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
    	
    	if (!loginInfo.getIsTrialVersion()) {
    		ContentValues cv = new ContentValues();
    		cv.put("sync_client_id", cid);
    		cv.put("sync_server_id", sid);
    		cv.put("sync_action", action);
    		cv.put("sync_ext1", ext1);
    		cv.put("sync_ext2", ext2);
    		cv.put("sync_is_sync", 0);
    		
    		retVal = DBUtilityAP.insertSyncTable(context, cv);
    	}
    	return retVal;
    }

	/**
	 * Works like the six-argument overload, but also stores ext3 in sync_ext3.
	 */
	public static long addSyncAction(Context context, String sid, String cid,
			int action, int ext1, int ext2, String ext3) {
		Log.d("TEST_SAVE", "[QNoteSyncMachine2] - inside addSyncAction 2");
        long retVal = -1;
        GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
    	
    	if (!loginInfo.getIsTrialVersion()) {
    		ContentValues cv = new ContentValues();
    		cv.put("sync_client_id", cid);
    		cv.put("sync_server_id", sid);
    		cv.put("sync_action", action);
    		cv.put("sync_ext1", ext1);
    		cv.put("sync_ext2", ext2);
    		cv.put("sync_ext3", ext3);
    		cv.put("sync_is_sync", 0);
    		
    		retVal = DBUtilityAP.insertSyncTable(context, cv);
    	}
    	return retVal;
    }
	
	/**
	 * Renames a tag on the server. The old name comes from meta and is HTML-encoded; the new name
	 * is read from the local row and HTML-decoded. On success the server's reply holds the tag's
	 * server id as text, which is parsed and saved on the local row with notification. This method
	 * is not synchronized, unlike most sync methods here.
	 */
	public static int editTag(Context context, SyncParameter.RenameTagMeta meta, Handler syncHandler) {
		Log.d("TEST_SAVE", "[QNoteSyncMachine2] - inside editTag");
		GlobalSettingsApplication loginInfo;
        
        try {
    		loginInfo = (GlobalSettingsApplication) ((Activity) context).getApplication();
    	} catch (ClassCastException e) {
    		loginInfo = (GlobalSettingsApplication) ((Service) context).getApplication();
    	}
        
        int sameStid = meta.sameStid;
        
        Cursor cur = DBUtilityAP.queryTagByTagCID(context, meta.tagID);
        TagApi tagApi = new TagApi(loginInfo.getHost());
        Log.d("msg","old:" + meta.oldTagName);
        String tagName = DBUtilityAP.getFieldText(cur, "tag_name");
        String oldName = TextUtils.htmlEncode(meta.oldTagName);
        String newName = Html.fromHtml(tagName).toString();
        ReturnMessage message = tagApi.updateTagName(loginInfo.getUser_2().getSid(), oldName, newName);

        int retVal = message.getStatus();
        if (retVal == ServerParameter.STATUS_OK) {
        	TagInfoData tagInfoData = new TagInfoData(cur);
        	Log.d("msg", message.getMessage());
        	String stid = (String) message.getData();
        	// Integer.valueOf throws NumberFormatException if the returned text is not a number.
        	// doInBackground catches only NullPointerException.
        	tagInfoData.setTagSID(Integer.valueOf(stid));
        	DBUtilityAP.updateTagByCID(context, tagInfoData, true);
        }
        cur.close();
        
		return retVal;
	}

	/**
	 * Registers the client page id to watch and the Handler to signal when pageMetaFromServer sees
	 * that page's version change. Passing -1 or a null handler turns the signal off.
	 */
	public static void setVerSetting(int id, Handler handler) {
		syncPageID = id;
		versionHandler = handler;
	}
    
    /**
     * Maps a file extension to an attachment type, ignoring case. For example "JPG" gives
     * ATTACH_TYPE_IMG, "m4a" gives ATTACH_TYPE_AUDIO and "pdf" falls through to ATTACH_TYPE_FILE.
     * A null ext throws NullPointerException.
     */
    public static int getFileType(String ext)
    {
    	int type;
		if(ext.equalsIgnoreCase("jpg")||ext.equalsIgnoreCase("png")||ext.equalsIgnoreCase("gif"))
		{
			type = Parameter.ATTACH_TYPE_IMG;
		}
		else if(ext.equalsIgnoreCase("mp3")||ext.equalsIgnoreCase("amr")||ext.equalsIgnoreCase("wav")||ext.equalsIgnoreCase("m4a"))
		{
			type = Parameter.ATTACH_TYPE_AUDIO;
		}
		else if(ext.equalsIgnoreCase("mp4"))
		{
			type = Parameter.ATTACH_TYPE_VIDEO;
		}
		else if(ext.equalsIgnoreCase("txt"))
		{
			type = Parameter.ATTACH_TYPE_TXT;
		}
		else 
		{
			type = Parameter.ATTACH_TYPE_FILE;
		}
    	return type;
    }
	
	/**
	 * Background task that runs one sync action. doInBackground dispatches actionCode to the
	 * matching sync method and keeps its status in retVal. onPostExecute, on the main thread,
	 * turns that status into one final message for the handler.
	 */
	private static class SyncActionAsyncTask extends
		AsyncTask<Object, Object, Object> {
		Context m_context = null;
		int actionCode = -1;
		Object meta = null;
		/**
		 * Stays -1 when no case matches, meta has the wrong type, or a NullPointerException ends
		 * the work early. onPostExecute then maps -1 like any other status.
		 */
		int retVal = -1;
		Handler handler = null;
		/**
		 * Caller-chosen id returned in the final message's obj, so the receiver can tell which
		 * request finished.
		 */
		int syncId = -1;
		
		public SyncActionAsyncTask(Context context, int actionCode, Object meta, 
				Handler syncHandler, int syncId) {
			m_context = context;
			this.actionCode = actionCode;
			this.meta = meta;
			this.handler = syncHandler;
			this.syncId = syncId;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		/**
		 * Runs on the executor thread. Numeric ids arrive as String meta and are parsed with
		 * Integer.parseInt, while structured actions use the SyncParameter meta classes. A meta of
		 * the wrong type skips the call and leaves retVal at -1. Only NullPointerException is
		 * caught; that skips the analytics event but still lets onPostExecute report the status.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			try {
				String analyticsLabel = "";
				switch(this.actionCode) {
				// A full sync ignores meta. Its status messages go to the same handler.
				case SyncParameter.SYNC_ACTION_DUMP_META:
					analyticsLabel = "Sync_Dump_Meta";
		    		retVal = QNoteSyncMachine2.loginDumpMeta(m_context, handler);
					break;
				case SyncParameter.SYNC_ACTION_GET_BOOK_LIST:
					// The book and tag list actions only require meta to be a String; its value is
					// not used.
					if (meta != null && meta instanceof String) {
						analyticsLabel = "Sync_Get_Book_List";
						retVal = QNoteSyncMachine2.getBooks(m_context, true, handler);
					}
					break;
				case SyncParameter.SYNC_ACTION_GET_NOTE_LIST:
					if (meta != null && meta instanceof String) {
						analyticsLabel = "Sync_Get_Note_List";
						retVal = QNoteSyncMachine2.getNotes(m_context, Integer.parseInt((String) meta), true, handler);
					}
					break;
				case SyncParameter.SYNC_ACTION_GET_PAGE_LIST:
					if (meta != null && meta instanceof String) {
						analyticsLabel = "Sync_Get_Page_List";
						retVal = QNoteSyncMachine2.getPages(m_context, Integer.parseInt((String) meta), true, handler);
					}
					break;
				case SyncParameter.SYNC_ACTION_GET_TAG_LIST:
					if (meta != null && meta instanceof String) {
						analyticsLabel = "Sync_Get_Tag_List";
						retVal = QNoteSyncMachine2.getTagList(m_context, true, handler);
					}
					break;
				case SyncParameter.SYNC_ACTION_ADD_BOOK:
					if (meta != null && meta instanceof String) {
						analyticsLabel = "Sync_Add_Book";
						retVal = QNoteSyncMachine2.addBook(m_context, Integer.parseInt((String) meta), handler);
					}
					break;
				case SyncParameter.SYNC_ACTION_ADD_NOTE:
					if (meta != null && meta instanceof String) {
						analyticsLabel = "Sync_Add_Note";
						retVal = QNoteSyncMachine2.addNote(m_context, Integer.parseInt((String) meta), handler);
					}
					break;
				case SyncParameter.SYNC_ACTION_ADD_PAGE:
					if (meta != null && meta instanceof SyncParameter.AddPageMeta) {
						analyticsLabel = "Sync_Add_Page";
						retVal = QNoteSyncMachine2.addPage(m_context, (SyncParameter.AddPageMeta) meta, handler);
					}
					break;
				case SyncParameter.SYNC_ACTION_CHECK_TASK:
					if (meta != null && meta instanceof String) {
						analyticsLabel = "Sync_Check_Task";
						retVal = QNoteSyncMachine2.checkTask(m_context, (String)meta, handler);
					}
					break;
				case SyncParameter.SYNC_ACTION_ADD_TASK:
					if (meta != null && meta instanceof String) {
						analyticsLabel = "Sync_Add_Task";
						retVal = QNoteSyncMachine2.addTask(m_context, (String) meta, handler);
					}
					break;
				case SyncParameter.SYNC_ACTION_EDIT_TASK:
					if (meta != null && meta instanceof String) {
						analyticsLabel = "Sync_Edit_Task";
						retVal = QNoteSyncMachine2.editTask(m_context, (String) meta, handler);
					}
					break;
				case SyncParameter.SYNC_ACTION_ADD_CALENDAR:
					if (meta != null && meta instanceof String) {
						analyticsLabel = "Sync_Add_Calendar";
						retVal = QNoteSyncMachine2.addCalendar(m_context, (String) meta, handler);
					}
					break;
				case SyncParameter.SYNC_ACTION_EDIT_CALENDAR:
					if (meta != null && meta instanceof String) {
						analyticsLabel = "Sync_Edit_Calendar";
						retVal = QNoteSyncMachine2.editCalendar(m_context, (String) meta, handler);
					}
					break;
				case SyncParameter.SYNC_ACTION_EDIT_BOOK:
					if (meta != null && meta instanceof String) {
						analyticsLabel = "Sync_Edit_Book";
						retVal = QNoteSyncMachine2.editBook(m_context, Integer.parseInt((String) meta), handler);
					}
					break;
				case SyncParameter.SYNC_ACTION_EDIT_NOTE:
					if (meta != null && meta instanceof String) {
						analyticsLabel = "Sync_Edit_Note";
						retVal = QNoteSyncMachine2.editNote(m_context, Integer.parseInt((String) meta), handler);
					}
					break;
				case SyncParameter.SYNC_ACTION_EDIT_PAGE:
					if (meta != null && meta instanceof String) {
						analyticsLabel = "Sync_Edit_Page";
						retVal = QNoteSyncMachine2.editPage(m_context, Integer.parseInt((String) meta), handler);
					}
					break;
				// This case sets no analytics label, so the event below is sent with an empty
				// label.
				case SyncParameter.SYNC_ACTION_EDIT_TAG:  // Rename tag
					if(meta!=null && meta instanceof SyncParameter.RenameTagMeta) {
						retVal = QNoteSyncMachine2.editTag(m_context, (SyncParameter.RenameTagMeta) meta, handler);
					}
					break;
				case SyncParameter.SYNC_ACTION_REMOVE_BOOK:
					if (meta != null && meta instanceof String) {
						analyticsLabel = "Sync_Remove_Book";
						retVal = QNoteSyncMachine2.removeBook(m_context, Integer.parseInt((String) meta), handler);
					}
					break;
				case SyncParameter.SYNC_ACTION_SHARE_BOOK:
					if (meta != null && meta instanceof String) {
						analyticsLabel = "Sync_Edit_Book";
						retVal = QNoteSyncMachine2.shareBook(m_context, Integer.parseInt((String) meta), handler);
					}
					break;
				case SyncParameter.SYNC_ACTION_REMOVE_NOTE:
					if (meta != null && meta instanceof String) {
						analyticsLabel = "Sync_Remove_Note";
						retVal = QNoteSyncMachine2.removeNote(m_context, Integer.parseInt((String) meta), handler);
					}
					break;
				case SyncParameter.SYNC_ACTION_REMOVE_PAGE:
					if (meta != null && meta instanceof String) {
						analyticsLabel = "Sync_Remove_Page";
						retVal = QNoteSyncMachine2.removePage(m_context, Integer.parseInt((String) meta), handler);
					}
					break;
				case SyncParameter.SYNC_ACTION_CLEAR_TRASH:
					analyticsLabel = "Sync_Clear_Trash";
					retVal = QNoteSyncMachine2.clearTrash(m_context, handler);
					break;
				case SyncParameter.SYNC_ACTION_SORT_BOOK:
					analyticsLabel = "Sync_Sort_Book";
					retVal = QNoteSyncMachine2.sortBook(m_context, handler);
					break;
				case SyncParameter.SYNC_ACTION_SORT_NOTE:
					if (meta != null && meta instanceof String) {
						analyticsLabel = "Sync_Sort_Note";
						retVal = QNoteSyncMachine2.sortNote(m_context, handler, Integer.parseInt((String) meta));
					}
					break;
				case SyncParameter.SYNC_ACTION_SORT_PAGE:
					if (meta != null && meta instanceof String) {
						analyticsLabel = "Sync_Sort_Page";
						retVal = QNoteSyncMachine2.sortPage(m_context, handler, Integer.parseInt((String) meta));
					}
					break;
				case SyncParameter.SYNC_ACTION_MOVE_NOTE:
					if (meta != null && meta instanceof SyncParameter.MoveNoteMeta) {
						analyticsLabel = "Sync_Move_Note";
						SyncParameter.MoveNoteMeta moveNoteMeta = (SyncParameter.MoveNoteMeta) meta;
						retVal = QNoteSyncMachine2.moveNote(m_context, handler, 
								moveNoteMeta.snid, moveNoteMeta.sbid);
					}
					break;
				case SyncParameter.SYNC_ACTION_MOVE_PAGE:
					if (meta != null && meta instanceof SyncParameter.MovePageMeta) {
						analyticsLabel = "Sync_Move_Page";
						SyncParameter.MovePageMeta movePageMeta = (SyncParameter.MovePageMeta) meta;
						retVal = QNoteSyncMachine2.movePage(m_context, handler, 
								movePageMeta.spid, movePageMeta.snid);
					}
					break;
				case SyncParameter.SYNC_ACTION_RESTORE_PAGE:
					if (meta != null && meta instanceof String) {
						analyticsLabel = "Sync_Restore_Page";
						retVal = QNoteSyncMachine2.restorePage(m_context, Integer.parseInt((String) meta), handler);
					}
					break;
				case SyncParameter.SYNC_ACTION_GET_CALENDAR_BY_MONTH:
					if (meta != null && meta instanceof SyncParameter.CalendarSyncMeta) {
						analyticsLabel = "Sync_Get_Calendar_By_Month";
						retVal = QNoteSyncMachine2.getCalendarByMonth(m_context, true, 
								(SyncParameter.CalendarSyncMeta) meta, handler);
					}
					break;
				case SyncParameter.SYNC_ACTION_READ_PAGE:
					if (meta != null && meta instanceof SyncParameter.ReadPageMeta) {
						analyticsLabel = "Sync_Read_Page";
						retVal = QNoteSyncMachine2.readPageWithEncryptCode(m_context, true, (SyncParameter.ReadPageMeta) meta, handler);
					}
					break;
				case SyncParameter.SYNC_ACTION_PUBLIC_PAGE:
					if (meta != null && meta instanceof String) {
						analyticsLabel = "Sync_Public_Page";
						retVal = QNoteSyncMachine2.publicPage(m_context, Integer.parseInt((String) meta), true, handler);
					}
					break;
				case SyncParameter.SYNC_ACTION_PRIVATE_PAGE:
					if (meta != null && meta instanceof String) {
						analyticsLabel = "Sync_Private_Page";
						retVal = QNoteSyncMachine2.privatePage(m_context, Integer.parseInt((String) meta), true, handler);
					}
					break;
				case SyncParameter.SYNC_ACTION_SET_LANG:
					analyticsLabel = "Sync_Set_Lang";
					retVal = QNoteSyncMachine2.setLang(m_context, handler);
					break;
				}
				
				// One analytics event is sent per action, whatever its status, and skipped when no
				// tracker is set.
				if (GlobalSettingsApplication.getGaTracker() != null) {
					GlobalSettingsApplication.getGaTracker().send(
							MapBuilder
									.createEvent("Sync_service",
											"Sync_Request", analyticsLabel, null)
									.build());
				}
			} catch (NullPointerException e) {
				// do nothing
			}

			return null;
		}

		/**
		 * Runs on the main thread once doInBackground returns. obj carries syncId, and retVal is
		 * mapped to a status code: DONE and CONNECT_ERROR carry the action code in arg1, PWD_ERROR
		 * for a page read carries the page's server id, and unknown statuses depend on the action
		 * code. Nothing is sent when the handler is null.
		 */
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			
			if (this.handler != null) {
				Message msgObj = new Message();
				msgObj.obj = syncId;
				Log.d(TAG, "sync action: " + this.actionCode + ", return value = " + retVal);
				switch (retVal) {
				case ServerParameter.STATUS_UNKNOWN:
					msgObj.what = Parameter.SYNC_STATUS_FAIL_AND_DELETE;
					break;
				case ServerParameter.STATUS_OK:
				case ServerParameter.STATUS_AUTH_ERROR:
				case ServerParameter.STATUS_DATA_REMOVE_BY_OTHER:
					msgObj.what = Parameter.SYNC_STATUS_DONE;
					msgObj.arg1 = this.actionCode;
					break;
				case ServerParameter.STATUS_CONNECT_ERROR:
					Log.d(TAG, "Connect Error!!!");
					msgObj.what = Parameter.SYNC_STATUS_CONNECT_ERROR;
					msgObj.arg1 = this.actionCode;
					break;
				case ServerParameter.STATUS_COLLISION:
					Log.d(TAG, "Collision occurred!!");
					msgObj.what = Parameter.SYNC_STATUS_COLLISION;
					break;
				case ServerParameter.STATUS_DATA_REMOVE_BY_SELF:
				case ServerParameter.STATUS_SOMETHING_WRONG:
					Log.d(TAG, "Data Removed!!!");
					msgObj.what = Parameter.SYNC_STATUS_DATA_REMOVED;
					break;
				case ServerParameter.STATUS_PWD_ERROR:
					msgObj.what = Parameter.SYNC_STATUS_PWD_ERROR;
					if (meta instanceof SyncParameter.ReadPageMeta) {
						msgObj.arg1 = ((SyncParameter.ReadPageMeta)meta).spid;
					}
					break;
				// Any status not listed above is decided by bit 0x2000 of the action code. For
				// example 0x2003 & 0x2000 equals 0x2000 and gives FAIL_BUT_SAVE, while 0x1003
				// gives FAIL_AND_DELETE.
				default:
					// write actions report read-only, others report an error
					if ((this.actionCode & 0x2000) == 0x2000) {
						msgObj.what = Parameter.SYNC_STATUS_FAIL_BUT_SAVE;
					} else {
						msgObj.what = Parameter.SYNC_STATUS_FAIL_AND_DELETE;
					}
					break;
				}
	            this.handler.sendMessage(msgObj);
			}
		}
	}
	
	/**
	 * Returns the PageInfoData most recently built by pageMetaFromServer. It is null until a page
	 * has been synced, and any later page sync replaces it.
	 */
	public static PageInfoData getPageInfo() {
		return pgInfo;
	}
}
