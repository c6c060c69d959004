package com.zendavel.qnote.editor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.api.PageApi;
import com.zendavel.qnote.api.UserApi;
import com.zendavel.qnote.api.model.ReadPageOutput;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.xmltransformer.PageXmlRoundTripTest;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import server.NotesServer;

/**
 * Logged-in app against the stand-in notes server on loopback, as a saved login leaves it: the
 * Settings row, the sync service logged in, and a first pull done (default book and note).
 * No shared base existed when this was written.
 */
public abstract class EditorJobsBase {
	protected NotesServer notesServer;
	protected GlobalSettingsApplication app;
	protected ServiceController<SyncService2> serviceController;
	protected SyncService2 service;
	protected int settingID;
	protected String host;
	protected String serverSid;
	protected int bookCID;
	protected int noteCID;

	@Before
	public void startLoggedIn() throws Exception {
		if (System.getenv("EDITOR_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
		System.setProperty("javax.xml.parsers.SAXParserFactory", PageXmlRoundTripTest.NamespaceAwareFactory.class.getName());
		Map<String, String> users = new HashMap<String, String>();
		users.put("admin", "secret");
		notesServer = new NotesServer(0, users);
		notesServer.start();
		host = "http://127.0.0.1:" + notesServer.getPort() + "/qnote/";

		app = (GlobalSettingsApplication) RuntimeEnvironment.getApplication();
		ContentValues cv = new ContentValues();
		cv.put("Settings_IP", "127.0.0.1");
		cv.put("Settings_NAS_Name", "nas");
		cv.put("Settings_PORT", String.valueOf(notesServer.getPort()));
		cv.put("Settings_PWD", DBUtilityAP.pwdEncode("secret"));
		cv.put("Settings_User_Name", "admin");
		cv.put("Settings_RememberPwd", "1");
		cv.put("Settings_UseSSL", "0");
		cv.put("Settings_Server_ID", UUID.randomUUID().toString());
		cv.put("Settings_last_sync_time", "0");
		cv.put("Settings_Current_User", 1);
		cv.put("Settings_TrialVersion", 0);
		settingID = (int) DBUtilityAP.insertSettings(app, cv);

		serviceController = Robolectric.buildService(SyncService2.class).create().startCommand(0, 1);
		service = serviceController.get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.getUser_2() != null;
			}
		});
		serverSid = new UserApi(host).login("admin", "secret", "unitest").getData().getSid();
		pull();
		Cursor cur = DBUtilityAP.queryDefaultBook(app, settingID);
		bookCID = DBUtilityAP.getFieldID(cur, "cb_id");
		cur.close();
		cur = DBUtilityAP.queryDefaultNote(app, bookCID);
		noteCID = DBUtilityAP.getFieldID(cur, "cn_id");
		cur.close();
	}

	@After
	public void stopServer() {
		serviceController.destroy();
		notesServer.stop();
	}

	protected void pull() throws Exception {
		QNoteSyncMachine2.addSyncAction(service, "-1", "-1", 4096, -1, -1);
		waitForEmptyQueue();
	}

	protected int queuedRows() {
		Cursor cur = DBUtilityAP.queryAllNonSyncData(app);
		int count = cur.getCount();
		cur.close();
		return count;
	}

	protected void waitForEmptyQueue() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return queuedRows() == 0 && !SyncService2.isSyncing() && !SyncService2.isUpload();
			}
		});
	}

	protected int pageSID(int cpid) {
		return DBUtilityAP.queryServerPageId(app, cpid);
	}

	protected ReadPageOutput serverPage(int cpid) {
		return new PageApi(host).read(serverSid, pageSID(cpid)).getData();
	}

	protected Cursor page(int cpid) {
		return DBUtilityAP.queryPageByPageCID(app, cpid);
	}

	/** The activity the given one started last, built and shown. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		assertTrue(intent.getComponent().getClassName(), type.getName().equals(intent.getComponent().getClassName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The sync actions answer through the main looper (AsyncTask.onPostExecute), so it is run
	 * while waiting.
	 */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.call());
	}
}
