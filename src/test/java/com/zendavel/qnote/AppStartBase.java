package com.zendavel.qnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.api.BookApi;
import com.zendavel.qnote.api.NoteApi;
import com.zendavel.qnote.api.UserApi;
import com.zendavel.qnote.api.model.GetBookListOutput;
import com.zendavel.qnote.bookview.BookActivity;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.syncservice.Connectivity;
import com.zendavel.qnote.syncservice.SyncService2;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import server.NotesServer;

/**
 * Runs the app from its launcher activity against the stand-in notes server on loopback, the way a
 * device would: each activity the app starts is built from the app's own intent, each service it
 * starts is created, the main looper is run in small steps of fake time while the app's threads and
 * the server work in real time, and every screen reached is drawn to a PNG in screens.dir.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppStartBase {
	protected static final String USER = "admin";
	protected static final String PASSWORD = "secret";
	/** A second account on the stand-in, who shares books with the first. */
	protected static final String ALICE = "alice";
	protected static final String ALICE_PASSWORD = "wonder";

	@Rule
	public TestName testName = new TestName();

	protected NotesServer notesServer;
	/** Base URL of the stand-in, as the app's API clients take it. */
	protected String host;
	/** A session of our own on the stand-in, to put data there as another client would. */
	protected String serverSid;
	/** The second account's session on the stand-in. */
	protected String aliceSid;
	protected GlobalSettingsApplication app;

	private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<Class<?>, ServiceController<? extends Service>>();
	private int shot = 0;

	@Before
	public void startServer() throws Exception {
		// A device with its shared storage mounted, where the app keeps its files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Map<String, String> users = new HashMap<String, String>();
		users.put(USER, PASSWORD);
		users.put(ALICE, ALICE_PASSWORD);
		notesServer = new NotesServer(0, users);
		notesServer.start();
		host = "http://127.0.0.1:" + notesServer.getPort() + "/qnote/";
		serverSid = new UserApi(host).login(USER, PASSWORD, "unitest").getData().getSid();
		aliceSid = new UserApi(host).login(ALICE, ALICE_PASSWORD, "unitest").getData().getSid();
		app = (GlobalSettingsApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		for (ServiceController<? extends Service> s : services.values())
			s.destroy();
		notesServer.stop();
	}

	/**
	 * A saved login of the first account on the stand-in, as LoginActivity leaves it; returns its
	 * settings id.
	 */
	protected int saveLogin() {
		ContentValues cv = new ContentValues();
		cv.put("Settings_IP", "127.0.0.1");
		cv.put("Settings_NAS_Name", "nas");
		cv.put("Settings_PORT", String.valueOf(notesServer.getPort()));
		cv.put("Settings_PWD", DBUtilityAP.pwdEncode(PASSWORD));
		cv.put("Settings_User_Name", USER);
		cv.put("Settings_RememberPwd", "1");
		cv.put("Settings_UseSSL", "0");
		cv.put("Settings_Server_ID", UUID.randomUUID().toString());
		cv.put("Settings_last_sync_time", "0");
		cv.put("Settings_Current_User", 1);
		cv.put("Settings_TrialVersion", 0);
		return (int) DBUtilityAP.insertSettings(app, cv);
	}

	/** The server id of the first account's default note, as the server lists it. */
	protected int defaultServerNote() {
		for (GetBookListOutput b : new BookApi(host).get_list(serverSid).getData()) {
			if (Boolean.TRUE.equals(b.getIs_default()))
				return new NoteApi(host).get_list(serverSid, b.getBook_id()).getData().get(0).getNote_id();
		}
		return -1;
	}

	/**
	 * Starts the launcher activity the manifest names, lets its launch delay pass, and opens the
	 * screen it goes on to.
	 */
	protected Activity launch() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity first = open(launcher);
		return follow(first);
	}

	/**
	 * Launch, then log in on the login screen as a person would: host 127.0.0.1, the stand-in's
	 * port, user and password, then the login button. Returns the book list, synced.
	 */
	protected BookActivity loginFromStart() throws Exception {
		Activity login = launch();
		assertEquals(LoginActivity.class, login.getClass());
		((EditText) login.findViewById(R.id.login_host)).setText("127.0.0.1");
		((EditText) login.findViewById(R.id.login_port)).setText(String.valueOf(notesServer.getPort()));
		((EditText) login.findViewById(R.id.login_username)).setText(USER);
		((EditText) login.findViewById(R.id.login_password)).setText(PASSWORD);
		login.findViewById(R.id.login_button).performClick();
		Activity books = follow(login);
		assertEquals(BookActivity.class, books.getClass());
		return (BookActivity) books;
	}

	/**
	 * Builds the activity an intent names (as the system would), runs it to resumed and visible,
	 * starts the services it asked for, waits for the sync queue, and draws it.
	 */
	protected Activity open(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		activities.add(controller);
		settle();
		snap(controller.get());
		return controller.get();
	}

	/**
	 * Waits for the next activity the app starts and opens it.
	 */
	protected Activity follow(Activity from) throws Exception {
		waitFor("an activity started by " + from.getClass().getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(app).peekNextStartedActivity() != null;
			}
		});
		Intent next = shadowOf(app).getNextStartedActivity();
		System.out.println("[app] " + from.getClass().getName() + " starts " + next.getComponent().getClassName());
		for (ActivityController<? extends Activity> c : activities) {
			if (c.get() == from && !from.isFinishing())
				leave(c);
		}
		return open(next);
	}

	/** Waits for the next activity the app starts, which must be a cls, and opens it. */
	protected <T extends Activity> T open(Activity from, Class<T> cls) throws Exception {
		Activity next = follow(from);
		assertEquals(cls, next.getClass());
		return cls.cast(next);
	}

	/**
	 * The person leaves the screen (back): paused, stopped, destroyed; the screen below it comes
	 * back.
	 */
	protected void close(Activity activity) throws Exception {
		ActivityController<? extends Activity> below = null;
		for (ActivityController<? extends Activity> c : activities) {
			if (c.get() == activity) {
				leave(c);
				if (!activity.isDestroyed())
					c.destroy();
				break;
			}
			if (!c.get().isFinishing() && !c.get().isDestroyed())
				below = c;
		}
		if (below != null)
			returnTo(below.get());
		else
			idle();
	}

	/** Pauses and stops an activity, unless it is paused already (a second onPause would fail). */
	private static void leave(ActivityController<? extends Activity> c) {
		if (c.get().isResumed())
			c.pause().stop();
	}

	/**
	 * Brings a stopped activity back to the front, as the system does when the screens above it
	 * finish.
	 */
	protected Activity returnTo(Activity activity) throws Exception {
		for (ActivityController<? extends Activity> c : activities) {
			if (c.get() == activity && !activity.isResumed())
				c.restart().resume();
		}
		settle();
		snap(activity);
		return activity;
	}

	/**
	 * Creates and starts each service the app asked for, as the system would.
	 */
	protected void startServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				ServiceController<? extends Service> s = services.get(cls);
				if (s == null) {
					s = Robolectric.buildService(cls, intent).create();
					services.put(cls, s);
				}
				s.withIntent(intent).startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Starts a service as the app asks for one, and returns it. */
	protected <T extends Service> T startService(Class<T> cls) {
		app.startService(new Intent(app, cls));
		startServices();
		return service(cls);
	}

	/** The running service of that class. */
	protected <T extends Service> T service(Class<T> cls) {
		return cls.cast(services.get(cls).get());
	}

	/** The system stops the service (destroyed); a later start creates it again. */
	protected void stopService(Class<? extends Service> cls) {
		ServiceController<? extends Service> s = services.remove(cls);
		if (s != null)
			s.destroy();
	}

	/** A full pull from the server, queued as the screens queue it, then run. */
	protected void pull() throws Exception {
		QNoteSyncMachine2.addSyncAction(service(SyncService2.class), "-1", "-1", 4096, -1, -1);
		settle();
	}

	/** Rows of the sync queue not yet done. */
	protected int queued() {
		Cursor cur = DBUtilityAP.queryAllNonSyncData(app);
		int count = cur == null ? 0 : cur.getCount();
		if (cur != null)
			cur.close();
		return count;
	}

	/**
	 * Runs the app until the sync service has drained its queue, or with no network has found the
	 * NAS out of reach (when it runs), and the main looper has nothing left to do now.
	 */
	protected void settle() throws Exception {
		waitFor("the sync queue to drain", new Callable<Boolean>() {
			public Boolean call() {
				if (!SyncService2.isServiceRunning())
					return true;
				if (SyncService2.isSyncing() || SyncService2.isUpload() || SyncService2.isRelogin())
					return false;
				return queued() == 0 || !Connectivity.isConnected(app) && !SyncService2.isNetworkAvailable();
			}
		});
		step();
	}

	/** The main looper's tasks due now, nothing more. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One step of the app: main looper tasks due within 50 ms of fake time, then the services it asked for. */
	protected void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		startServices();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			step();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		assertTrue("timed out waiting for " + what, condition.call());
	}

	protected void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor("the app", condition);
	}

	/**
	 * Draws the activity's window to screens.dir/&lt;test&gt;-NN-&lt;Activity&gt;.png and prints its class.
	 */
	protected File snap(Activity activity) throws Exception {
		step();
		View decor = activity.getWindow().getDecorView();
		if (decor.getWidth() == 0 || decor.getHeight() == 0) {
			DisplayMetrics dm = activity.getResources().getDisplayMetrics();
			decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
		}
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// Two frames, each drawn at its time as a device draws them: the first starts the fades
		// (pictures fade in over 400 ms), the one kept comes after they end.
		Object attachInfo = ReflectionHelpers.getField(decor, "mAttachInfo");
		for (int frame = 0; frame < 2; frame++) {
			if (frame > 0)
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			if (attachInfo != null)
				ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
			bitmap.eraseColor(Color.TRANSPARENT);
			decor.draw(new Canvas(bitmap));
		}
		File dir = new File(System.getProperty("screens.dir", "target/screens"));
		dir.mkdirs();
		File file = new File(dir, String.format("%s-%02d-%s.png", testName.getMethodName(), ++shot, activity.getClass().getSimpleName()));
		OutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("[screen] " + activity.getClass().getName() + " -> " + file.getPath());
		return file;
	}

	/** Taps the row of a list that shows the given text, as a person would. */
	protected void clickRow(AdapterView<?> list, String text) throws Exception {
		step();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (texts(row).contains(text)) {
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				step();
				return;
			}
		}
		throw new AssertionError("no row showing \"" + text + "\" in " + texts(list));
	}

	/** Waits until the view (or a child) shows the text, as a person looking at the screen would. */
	protected void assertShows(final View view, final String text) throws Exception {
		if (texts(view).contains(text))
			return;
		try {
			waitFor("\"" + text + "\" on screen", new Callable<Boolean>() {
				public Boolean call() {
					return texts(view).contains(text);
				}
			});
		} catch (AssertionError e) {
			throw new AssertionError("\"" + text + "\" not shown; shown: " + texts(view));
		}
		// Drawn again now that the data is there.
		if (view.getContext() instanceof Activity)
			snap((Activity) view.getContext());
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
		View handle = fromRow.findViewById(R.id.drag_handle);
		float x = handle.getLeft() + fromRow.getLeft() + handle.getWidth() / 2f;
		float y = fromRow.getTop() + fromRow.getHeight() / 2f;
		float ty = toRow.getTop() + toRow.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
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
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + 60, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + 200, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + 220, y, 0));
		idle();
	}

	/** A query on the app's database through its provider. */
	protected Cursor raw(String sql) {
		return ScreensFixture.rawQuery(app, sql);
	}

	/** A column of the first row a query finds (null when none). */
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

	/** Every text a view and its children show. */
	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
		}
	}
}
