package com.zendavel.qnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.api.UserApi;
import com.zendavel.qnote.bookview.BookActivity;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.xmltransformer.PageXmlRoundTripTest;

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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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

	@Rule
	public TestName testName = new TestName();

	protected NotesServer notesServer;
	/** Base URL of the stand-in, as the app's API clients take it. */
	protected String host;
	/** A session of our own on the stand-in, to put data there as another client would. */
	protected String serverSid;
	protected GlobalSettingsApplication app;

	private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<Class<?>, ServiceController<? extends Service>>();
	private int shot = 0;

	@Before
	public void startApp() throws Exception {
		// The device's SAX reader is namespace aware; the JVM's default one is not.
		System.setProperty("javax.xml.parsers.SAXParserFactory", PageXmlRoundTripTest.NamespaceAwareFactory.class.getName());
		// A device with its shared storage mounted, where the app keeps its files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Map<String, String> users = new HashMap<String, String>();
		users.put(USER, PASSWORD);
		notesServer = new NotesServer(0, users);
		notesServer.start();
		host = "http://127.0.0.1:" + notesServer.getPort() + "/qnote/";
		serverSid = new UserApi(host).login(USER, PASSWORD, "unitest").getData().getSid();
		app = (GlobalSettingsApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopApp() {
		for (ServiceController<? extends Service> s : services.values())
			s.destroy();
		notesServer.stop();
		System.clearProperty("javax.xml.parsers.SAXParserFactory");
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
				c.pause().stop();
		}
		return open(next);
	}

	/**
	 * Brings a stopped activity back to the front, as the system does when the screens above it
	 * finish.
	 */
	protected Activity returnTo(Activity activity) throws Exception {
		for (ActivityController<? extends Activity> c : activities) {
			if (c.get() == activity)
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

	/**
	 * Runs the app until the sync service has drained its queue (when it runs) and the main looper
	 * has nothing left to do now.
	 */
	protected void settle() throws Exception {
		waitFor("the sync queue to drain", new Callable<Boolean>() {
			public Boolean call() {
				if (!SyncService2.isServiceRunning())
					return true;
				if (SyncService2.isSyncing() || SyncService2.isUpload() || SyncService2.isRelogin())
					return false;
				Cursor cur = DBUtilityAP.queryAllNonSyncData(app);
				int left = cur == null ? 0 : cur.getCount();
				if (cur != null)
					cur.close();
				return left == 0;
			}
		});
		step();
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
		decor.draw(new Canvas(bitmap));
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
