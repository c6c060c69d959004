/*
 * Exercises SyncService2 against the notes server that host points to. Each test writes a local
 * row or a server change, queues a sync action with QNoteSyncMachine2.addSyncAction, then checks
 * the local SQLite rows and the server through the api classes. setUp saves a login, starts the
 * service and waits until the app has a user. tearDown clears the static password handler so one
 * test's handler does not reach the next. Helpers create server pages in the default note and
 * local books, and map client ids to server ids.
 */
package com.zendavel.qnote.syncservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zendavel.qnote.AppStartBase;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.api.BookApi;
import com.zendavel.qnote.api.PageApi;
import com.zendavel.qnote.api.model.GetBookListOutput;
import com.zendavel.qnote.api.model.PageAddInput;
import com.zendavel.qnote.api.model.ReadPageOutput;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.ui.EncryptPageDialog;
import com.zendavel.qnote.utility.Authority;
import com.zendavel.qnote.utility.BookInfoData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * SyncService2 drains the SyncMeta queue as the screens fill it (QNoteSyncMachine2.addSyncAction)
 * against the stand-in notes server on loopback. The service logs in with the saved Settings row.
 */
public class SyncServiceTest extends AppStartBase {
	private SyncService2 service;
	/**
	 * Local Settings row id of the saved login, used to scope book, note and page lookups.
	 */
	private int settingID;

	@Before
	public void setUp() throws Exception {
		settingID = saveLogin();
		service = startService(SyncService2.class);
		// Tests start only once getUser_2 is set, so queued actions find a logged-in user.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.getUser_2() != null;
			}
		});
	}

	@After
	public void tearDown() {
		SyncService2.setShowEnterPasswordHandler(null);
	}

	@Test
	public void bookAddedLocallyReachesServerAndGetsItsServerId() throws Exception {
		final int cbid = insertLocalBook("Travel");

		// Server id "-1" goes with a book that has no server id yet; the client id names the row
		// to upload.
		QNoteSyncMachine2.addSyncAction(service, "-1", String.valueOf(cbid), 8193, -1, -1);
		settle();

		// After the upload the local row carries the server's book id in sb_id.
		int sbid = bookSID(cbid);
		assertTrue(sbid > 0);
		boolean onServer = false;
		for (GetBookListOutput book : new BookApi(host).get_list(serverSid).getData())
			onServer |= book.getBook_id() == sbid && "Travel".equals(book.getBook_name());
		assertTrue(onServer);
	}

	@Test
	public void pageEditedLocallyReachesServerWithNewVersion() throws Exception {
		int spid = serverPage();
		int firstVer = new PageApi(host).read(serverSid, spid).getData().getVer();
		Thread.sleep(1100);
		pull();

		Cursor pageCur = DBUtilityAP.queryPageByPageSID(app, spid, settingID);
		int cpid = DBUtilityAP.getFieldID(pageCur, "cp_id");
		pageCur.close();
		ContentValues cv = new ContentValues();
		cv.put("p_content", "<div>second</div>");
		// p_sync_done is set to 0 together with the new content before the upload is queued.
		cv.put("p_sync_done", 0);
		DBUtilityAP.updatePageByCID(app, cv, cpid, false);

		QNoteSyncMachine2.addSyncAction(service, String.valueOf(spid), String.valueOf(cpid), 8211, -1, -1);
		settle();

		ReadPageOutput onServer = new PageApi(host).read(serverSid, spid).getData();
		assertTrue(onServer.getContent().contains("second"));
		// The server raises the version on the edit, and the local row must hold that same version
		// afterwards.
		assertTrue(onServer.getVer() > firstVer);
		pageCur = DBUtilityAP.queryPageByPageCID(app, cpid);
		assertEquals(onServer.getVer().intValue(), DBUtilityAP.getFieldID(pageCur, "p_ver"));
		pageCur.close();
	}

	@Test
	public void fullPullBringsServerChangesAndRemovals() throws Exception {
		pull();
		Thread.sleep(1100);
		int sbid = new BookApi(host).mk(serverSid, "Remote").getData().getBook_id();

		pull();
		// A book made on the server appears locally after the next pull, found by its server id.
		assertEquals("Remote", bookName(sbid));

		Thread.sleep(1100);
		// Status 0 from rm is checked first; after the next pull the local row is gone and
		// bookName returns null.
		assertEquals(0, new BookApi(host).rm(serverSid, sbid).getStatus().intValue());
		pull();
		assertEquals(null, bookName(sbid));
	}

	@Test
	public void rowStaysQueuedWhileServerIsDown() throws Exception {
		// With the server stopped, the queued book upload cannot succeed.
		notesServer.stop();
		int cbid = insertLocalBook("Offline");

		QNoteSyncMachine2.addSyncAction(service, "-1", String.valueOf(cbid), 8193, -1, -1);
		// Waits until the service reports no network and no upload running, so the queue is
		// checked after the failed attempt.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !SyncService2.isNetworkAvailable() && !SyncService2.isUpload();
			}
		});

		// The action stays as one queued row and the book keeps sb_id -1.
		assertEquals(1, queued());
		assertEquals(-1, bookSID(cbid));
	}

	@Test
	public void wrongPagePasswordIsForwardedToThePageScreen() throws Exception {
		int spid = serverPage();
		new PageApi(host).encrypt(serverSid, spid, "right", true);
		final List<Message> answers = new ArrayList<Message>();
		// A main-looper handler collects a copy of each message, since the original may be
		// recycled once handleMessage returns.
		SyncService2.setShowEnterPasswordHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answers.add(Message.obtain(msg));
			}
		});

		// The last argument is the page password, which differs from the one the page was
		// encrypted with.
		QNoteSyncMachine2.addSyncAction(service, String.valueOf(spid), "-1", 16385, -1, -1, "wrong");
		settle();

		assertEquals(1, answers.size());
		// Exactly one message arrives, with what 9 and the page's server id in arg1.
		assertEquals(9, answers.get(0).what);
		assertEquals(spid, answers.get(0).arg1);
	}

	@Test
	public void wrongPagePasswordWithoutPageScreenOpensPasswordDialog() throws Exception {
		int spid = serverPage();
		new PageApi(host).encrypt(serverSid, spid, "right", true);

		// No handler is set here, since tearDown cleared it, and the service starts
		// EncryptPageDialog with the page's server id instead.
		QNoteSyncMachine2.addSyncAction(service, String.valueOf(spid), "-1", 16385, -1, -1, "wrong");
		settle();

		Intent dialog = shadowOf(service).getNextStartedActivity();
		assertEquals(EncryptPageDialog.class.getName(), dialog.getComponent().getClassName());
		assertEquals(spid, dialog.getIntExtra("pageID", -1));
	}

	@Test
	public void tasksOfAPageReadForTheFirstTimeAreStoredUnderThatPage() throws Exception {
		int spid = serverPage("<ul><li class=\"qn_CheckItem_Normal\" qn_task=\"unchecked\" task_id=\"t1\">Call</li></ul>");

		// An empty password reads the unencrypted page, whose task markup must end up in the to-do
		// table.
		QNoteSyncMachine2.addSyncAction(service, String.valueOf(spid), "-1", 16385, -1, -1, "");
		settle();

		Cursor pageCur = DBUtilityAP.queryPageByPageSID(app, spid, settingID);
		int cpid = DBUtilityAP.getFieldID(pageCur, "cp_id");
		pageCur.close();
		Cursor todoCur = app.getContentResolver().query(QNoteProvider.uriTodoList, null,
				"todo_page_id = ?", new String[] {String.valueOf(cpid)}, null);
		assertEquals("Call", DBUtilityAP.getFieldText(todoCur, "todo_description"));
		todoCur.close();
	}

	private int serverPage() throws Exception {
		return serverPage("<div>first</div>");
	}

	/**
	 * A page made on the server in the default note, which a first pull brings into SQLite.
	 */
	private int serverPage(String content) throws Exception {
		// A pull first brings the default note into SQLite; its sn_id is the server note the new
		// page goes into.
		pull();
		Cursor noteCur = app.getContentResolver().query(QNoteProvider.uriNoteTable, null,
				"note_is_default = 1 and n_settingID = ?", new String[] {String.valueOf(settingID)}, null);
		int snid = DBUtilityAP.getFieldID(noteCur, "sn_id");
		noteCur.close();
		PageAddInput input = new PageAddInput();
		input.setNote_id(snid);
		input.setPage_name("Plan");
		input.setContent(content);
		return new PageApi(host).mk(serverSid, input).getData().getPage_id();
	}

	private int insertLocalBook(String name) {
		BookInfoData bookInfo = new BookInfoData();
		String now = String.valueOf(new Date().getTime());
		bookInfo.setBookName(name);
		bookInfo.setBookCreateTime(now);
		bookInfo.setBookUpdateTime(now);
		bookInfo.setSettingID(settingID);
		// A new local book sorts after the current highest for this setting.
		bookInfo.setBookSort(DBUtilityAP.getMaxBookSort(app, settingID) + 1);
		Authority.AuthSetting auth = new Authority.AuthSetting();
		auth.bOwner = true;
		auth.bRead = true;
		auth.bEdit = true;
		auth.bShare = true;
		// Owner, read, edit and share are all granted and packed into the client authority value.
		bookInfo.setAuthority(Authority.getClientAuth(auth));
		// Returns the new local id; bookSID reports -1 for it until an upload sets sb_id.
		return (int) DBUtilityAP.insertBookTable(app, bookInfo, true);
	}

	private int bookSID(int cbid) {
		Cursor cur = DBUtilityAP.queryBookByBookCID(app, cbid);
		int sbid = DBUtilityAP.getFieldID(cur, "sb_id");
		cur.close();
		return sbid;
	}

	private String bookName(int sbid) {
		Cursor cur = DBUtilityAP.queryBookByBookSID(app, sbid, settingID);
		String name = DBUtilityAP.getFieldText(cur, "book_name");
		cur.close();
		return name;
	}
}
