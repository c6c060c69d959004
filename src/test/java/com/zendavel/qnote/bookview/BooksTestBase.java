package com.zendavel.qnote.bookview;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.QNote;
import com.zendavel.qnote.api.UserApi;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.syncservice.SyncService2;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.NotesServer;

/**
 * Logged-in app against the stand-in notes server on loopback: a saved login (as LoginActivity
 * leaves it), the launcher QNote opening BookActivity, the sync service draining the queue. The
 * screens' own AsyncTasks run inline; the sync actions keep their own executor thread.
 */
public abstract class BooksTestBase {
	protected NotesServer notesServer;
	protected GlobalSettingsApplication app;
	protected String host;
	protected String serverSid;
	protected String aliceSid;
	protected int settingID;
	protected ServiceController<SyncService2> serviceController;
	private final java.util.List<ActivityController<? extends Activity>> controllers = new java.util.ArrayList<ActivityController<? extends Activity>>();

	@Before
	public void startServerAndLogin() throws Exception {
		if (System.getProperty("books.log") != null)
			org.robolectric.shadows.ShadowLog.stream = System.out;
		Map<String, String> users = new HashMap<String, String>();
		users.put("admin", "secret");
		users.put("alice", "wonder");
		notesServer = new NotesServer(0, users);
		notesServer.start();
		host = "http://127.0.0.1:" + notesServer.getPort() + "/qnote/";
		app = (GlobalSettingsApplication) RuntimeEnvironment.getApplication();
		serverSid = new UserApi(host).login("admin", "secret", "unitest").getData().getSid();
		aliceSid = new UserApi(host).login("alice", "wonder", "unitest").getData().getSid();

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

		// A device with its shared storage mounted (image cache, attachment downloads).
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
	}

	@After
	public void stopServer() {
		if (serviceController != null)
			serviceController.destroy();
		notesServer.stop();
	}

	/**
	 * The launcher finds the saved login, queues the full pull and opens BookActivity, which asks
	 * for the sync service; the service is started as the system would and drains the queue.
	 */
	protected BookActivity startApp() throws Exception {
		final QNote qnote = Robolectric.buildActivity(QNote.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				return shadowOf(qnote).peekNextStartedActivity() != null;
			}
		});
		Intent next = shadowOf(qnote).getNextStartedActivity();
		ActivityController<BookActivity> controller = Robolectric.buildActivity(BookActivity.class, next).setup();
		Intent serviceIntent = shadowOf(controller.get()).getNextStartedService();
		assertNotNull(serviceIntent);
		serviceController = Robolectric.buildService(SyncService2.class, serviceIntent).create().startCommand(0, 1);
		waitForSync();
		return controller.get();
	}

	protected <T extends Activity> T open(Activity from, Class<T> cls) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(cls.getName()));
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(controller);
		idle();
		return controller.get();
	}

	/** The person leaves the screen (back): paused, stopped, destroyed. */
	protected void close(Activity activity) {
		for (ActivityController<? extends Activity> c : controllers) {
			if (c.get() == activity)
				c.pause().stop().destroy();
		}
		idle();
	}

	protected void pull() throws Exception {
		QNoteSyncMachine2.addSyncAction(serviceController.get(), "-1", "-1", 4096, -1, -1);
		waitForSync();
	}

	protected void waitForSync() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return queued() == 0 && !SyncService2.isSyncing() && !SyncService2.isUpload()
						&& !SyncService2.isRelogin() && app.getUser_2() != null;
			}
		});
		idle();
	}

	protected int queued() {
		Cursor cur = DBUtilityAP.queryAllNonSyncData(app);
		int count = cur.getCount();
		cur.close();
		return count;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps an item of the latest popup menu (custom_menu rows tagged with their string id). */
	protected static void clickMenu(int stringRes) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView menu = (ListView) popup.getContentView();
		ListAdapter adapter = menu.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, menu);
			Object tag = row.getTag();
			if ((tag instanceof Integer && ((Integer) tag).intValue() == stringRes)
					|| (adapter.getItem(i) instanceof Integer && ((Integer) adapter.getItem(i)).intValue() == stringRes)) {
				menu.performItemClick(row, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + RuntimeEnvironment.getApplication().getString(stringRes));
	}

	protected static boolean menuHas(int stringRes) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListAdapter adapter = ((ListView) popup.getContentView()).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Integer && ((Integer) adapter.getItem(i)).intValue() == stringRes)
				return true;
		}
		return false;
	}

	protected static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	/** A row of a list as laid out on screen (list rows are the adapter's views wrapped once). */
	protected static View row(ListView list, int position) {
		layout(list);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	protected static void layout(View view) {
		View root = view.getRootView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
		idle();
	}

	/** A finger on the row's drag handle moved onto another row, as DragSortListView reads it. */
	protected static void drag(ListView list, int from, int to) {
		layout(list);
		View fromRow = list.getChildAt(from - list.getFirstVisiblePosition());
		View toRow = list.getChildAt(to - list.getFirstVisiblePosition());
		View handle = fromRow.findViewById(com.zendavel.qnote.R.id.drag_handle);
		float x = handle.getLeft() + fromRow.getLeft() + handle.getWidth() / 2f;
		float y = fromRow.getTop() + fromRow.getHeight() / 2f;
		float ty = toRow.getTop() + toRow.getHeight() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, ty, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, ty, 0));
		idle();
	}

	/** A quick sideways swipe across the row. */
	protected static void fling(ListView list, int position) {
		layout(list);
		View r = list.getChildAt(position - list.getFirstVisiblePosition());
		float y = r.getTop() + r.getHeight() / 2f;
		float x = list.getWidth() / 2f + 40;
		long t = android.os.SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + 60, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + 200, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + 220, y, 0));
		idle();
	}

	protected Cursor raw(String sql) {
		return app.getContentResolver().query(Uri.parse(QNoteProvider.uriRawQuery + sql), null, null, null, null);
	}

	protected String text(String sql, String column) {
		Cursor cur = raw(sql);
		String value = cur.moveToFirst() ? cur.getString(cur.getColumnIndex(column)) : null;
		cur.close();
		return value;
	}

	protected int count(String sql) {
		Cursor cur = raw(sql);
		int n = cur.getCount();
		cur.close();
		return n;
	}

	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.call());
	}
}
