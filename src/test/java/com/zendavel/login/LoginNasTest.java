/*
 * Runs LoginNas.login against the AppStartBase server and steps the main looper until its handler
 * receives a result code. One test logs in twice and checks that the Settings table holds a single
 * row with a sid and the current-user flag, and that the application holds the matching host and
 * sid. The other cancels the progress dialog and expects a non-zero code.
 */
package com.zendavel.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zendavel.login.common.LoginNas;
import com.zendavel.login.vo.Server;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.GlobalSettingsApplication;

import com.zendavel.qnote.AppStartBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * LoginNas saving a login: the Settings row of a NAS is found again by host and user, so logging
 * in to the same NAS twice leaves one row, marked as the current user's.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginNasTest extends AppStartBase {
	/**
	 * Written by the handler on the main looper and read by the polling loop; null means no
	 * message has arrived yet.
	 */
	private Integer result;

	private Integer login(Activity activity, boolean cancel) throws Exception {
		Server server = new Server();
		server.setHost("127.0.0.1");
		server.setPort(String.valueOf(notesServer.getPort()));
		server.setSSL("0");
		server.setUsername("admin");
		server.setPassword("secret");
		server.setRememberPassword("1");
		result = null;
		// The handler is bound to the main looper, so its message is delivered only while the loop
		// below idles that looper.
		new LoginNas(activity, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				result = msg.what;
			}
		}, null).login(server, true);
		// Cancels the latest dialog, the one this login just opened, before the looper has run any
		// further.
		if (cancel)
			ShadowDialog.getLatestDialog().cancel();
		// Waits at most 30 s; on timeout null is returned, which the assertions then reject.
		long end = System.currentTimeMillis() + 30000;
		while (result == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return result;
	}

	@Test
	public void secondLoginToTheSameNasKeepsOneRow() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		assertEquals(Integer.valueOf(0), login(activity, false));
		assertEquals(Integer.valueOf(0), login(activity, false));

		Cursor cur = activity.getContentResolver().query(QNoteProvider.uriSettings, null,
				"Settings_TrialVersion <> 1", null, null);
		assertEquals(1, cur.getCount());
		cur.moveToFirst();
		assertEquals("127.0.0.1", cur.getString(cur.getColumnIndex("Settings_IP")));
		assertEquals(1, cur.getInt(cur.getColumnIndex("Settings_Current_User")));
		assertTrue(cur.getString(cur.getColumnIndex("Settings_NasAuthSid")).length() > 0);
		cur.close();
		GlobalSettingsApplication app = (GlobalSettingsApplication) activity.getApplication();
		assertEquals("http://127.0.0.1:" + notesServer.getPort() + "/qnote/", app.getHost());
		assertEquals(app.getNasSid(), app.getUser_2().getSid());
	}

	@Test
	public void cancelledLoginIsNotReportedAsSuccess() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		Integer code = login(activity, true);
		// The null check comes first, so unboxing code for the comparison cannot throw.
		assertTrue(code != null && code != 0);
	}
}
