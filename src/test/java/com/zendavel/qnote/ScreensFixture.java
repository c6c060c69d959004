/*
 * Writes straight into the app's database the state the screen tests expect after a login and a
 * first sync. login inserts the Settings row first, then the book, the note and two pages. Each
 * insert uses the local ids returned by the earlier ones, so this order is required. The returned
 * fixture keeps those local ids for the tests. The other helpers read a page's content back, count
 * queued sync actions, make AsyncTasks run where they are executed, and send raw SQL through the
 * provider.
 */
package com.zendavel.qnote;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.utility.BookInfoData;
import com.zendavel.qnote.utility.NoteInfoData;
import com.zendavel.qnote.utility.PageInfoData;
import com.zendavel.qnote.utility.ServerParameter;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Executor;

/**
 * Logged-in state for the screen tests, written as the login and the first sync leave it: a
 * current Settings row, a default book with a default note, and in that note the default calendar
 * page and the default task page (both already on the server).
 */
public class ScreensFixture {

	/**
	 * Local id of the Settings row; the book, the note and both pages carry it as their setting
	 * id.
	 */
	public int settingID;
	/**
	 * Local id of the default book; the note and both pages point at it.
	 */
	public int bookCID;
	/**
	 * Local id of the default note, which holds both pages.
	 */
	public int noteCID;
	public int calendarPageCID;
	public int taskPageCID;

	/**
	 * Server id given to the default book; the note and the pages use the fixed server ids 21, 31
	 * and 32.
	 */
	public static final int BOOK_SID = 11;

	public static ScreensFixture login(Context context) {
		ScreensFixture f = new ScreensFixture();

		ContentValues settingsCV = new ContentValues();
		settingsCV.put("Settings_IP", "127.0.0.1");
		settingsCV.put("Settings_NAS_Name", "nas");
		settingsCV.put("Settings_PORT", "8080");
		settingsCV.put("Settings_WebPort", "80");
		// The password is kept in pwdEncode form, not as typed.
		settingsCV.put("Settings_PWD", DBUtilityAP.pwdEncode("secret"));
		settingsCV.put("Settings_User_Name", "admin");
		settingsCV.put("Settings_RememberPwd", "1");
		settingsCV.put("Settings_LastMotifyTime", "2026-12-16 00:00:00");
		settingsCV.put("Settings_UseSSL", "0");
		settingsCV.put("Settings_Server_ID", "");
		settingsCV.put("Settings_last_sync_time", "0");
		settingsCV.put("Settings_Current_User", 1);
		settingsCV.put("Settings_TrialVersion", 0);
		// The returned row id is narrowed to int, and every later row refers to it.
		f.settingID = (int) DBUtilityAP.insertSettings(context, settingsCV);

		BookInfoData bk = new BookInfoData();
		bk.setBookSID(BOOK_SID);
		bk.setBookName("Default book");
		bk.setBookCreator("admin");
		bk.setBookCreateTime("0");
		bk.setBookUpdateTime("0");
		bk.setAuthority(15);
		bk.setSettingID(f.settingID);
		bk.setBookType(ServerParameter.BOOK_TYPE_GENERAL);
		bk.setBookSort(1);
		bk.setIsDefault(true);
		// Server ids together with setSyncDone(true) make these rows look already synced, matching
		// "already on the server".
		bk.setSyncDone(true);
		f.bookCID = (int) DBUtilityAP.insertBookTable(context, bk, false);

		NoteInfoData nt = new NoteInfoData();
		nt.setNoteSID(21);
		nt.setNoteName("Default note");
		nt.setNoteCreator("admin");
		nt.setNoteCreateTime("0");
		nt.setNoteUpdateTime("0");
		nt.setBookID(f.bookCID);
		nt.setSettingID(f.settingID);
		nt.setNoteSort(1);
		nt.setIsDefault(true);
		nt.setSyncDone(true);
		f.noteCID = (int) DBUtilityAP.insertNoteTable(context, nt, false);

		// The calendar page and the task page differ only in server id, name and app type.
		f.calendarPageCID = insertPage(context, f, 31, "Calendar", ServerParameter.PAGE_APP_TYPE_CALENDAR);
		f.taskPageCID = insertPage(context, f, 32, "Tasks", ServerParameter.PAGE_APP_TYPE_TASK);
		return f;
	}

	private static int insertPage(Context context, ScreensFixture f, int spid, String name, int appType) {
		PageInfoData pg = new PageInfoData();
		pg.setServerPageID(spid);
		pg.setPageName(name);
		// The content wraps the page name, so a page named "Tasks" holds
		// <body><div>Tasks</div></body>.
		pg.setPageContent("<body><div>" + name + "</div></body>");
		pg.setBookID(f.bookCID);
		pg.setNoteID(f.noteCID);
		pg.setSettingID(f.settingID);
		pg.setCreateTime("0");
		pg.setUpdateTime("0");
		pg.setLastReadTime("0");
		pg.setAppTtpe(appType);
		pg.setSyncDone(true);
		return (int) DBUtilityAP.insertPage(context, pg, false);
	}

	public static String pageContent(Context context, int cpid) {
		Cursor cur = DBUtilityAP.queryPageByPageCID(context, cpid);
		// The content is read from the p_content column of the page found by its local id, and the
		// cursor is closed afterwards.
		String content = DBUtilityAP.getFieldText(cur, "p_content");
		cur.close();
		return content;
	}

	/**
	 * Number of queued, not yet synced actions with this code whose client id is cid.
	 */
	public static int queued(Context context, int action, String cid) {
		// Only rows with sync_is_sync = 0 count, so an action that has already been synced is not
		// counted; for example, two rows with the given action code and cid, one of them synced,
		// give 1.
		Cursor cur = context.getContentResolver().query(QNoteProvider.uriSyncMeta, null,
				"sync_action = ? and sync_client_id = ? and sync_is_sync = 0",
				new String[] {String.valueOf(action), cid}, null);
		int count = cur.getCount();
		cur.close();
		return count;
	}

	/** The screens' own AsyncTasks run inline, where they are executed. */
	public static void runAsyncTasksInline() {
		// The executor runs each command on the calling thread, so an AsyncTask's background work
		// is done by the time execute returns.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
	}

	public static Cursor rawQuery(Context context, String sql) {
		// The SQL text is appended to the raw-query URI, so the whole statement travels in the URI
		// with no selection arguments.
		return context.getContentResolver().query(Uri.parse(QNoteProvider.uriRawQuery + sql), null, null, null, null);
	}
}
