/*
 * Checks launch, login and logout as a user meets them, starting from the app's QNote start screen
 * and from LoginActivity, against the notes server on loopback. login fills in the form, using the
 * server's real port, and taps the button. The waitFor helpers then poll until an activity has
 * been started or a non-progress dialog is showing, and return that intent or message. launchQNote
 * runs the start screen and reports where it goes, and this shows whether a saved login exists.
 * The saved login is read back as the current Settings rows through DBUtilityAP.
 */
package com.zendavel.qnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.bookview.BookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Launch, login, logout from the app's own start, against the stand-in notes server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest extends AppStartBase {
	@Test
	public void launchWithoutSavedLoginOpensLoginScreen() throws Exception {
		// A fresh test has no saved login, so the start screen must lead to the login screen.
		assertEquals(LoginActivity.class.getName(), launchQNote().getComponent().getClassName());
	}

	@Test
	public void loginSavesSettingsAndOpensBooks_thenLaunchGoesStraightToBooks() throws Exception {
		LoginActivity login = login("127.0.0.1", "secret");
		Intent next = waitForStartedActivity(login);

		assertEquals(BookActivity.class.getName(), next.getComponent().getClassName());
		// The key of the extra is itself a string resource, so it is looked up through the
		// activity.
		assertTrue(next.hasExtra(login.getString(R.string.show_ver_alert)));
		Cursor cur = DBUtilityAP.queryCurrentSettingsCursor(app);
		assertEquals(1, cur.getCount());
		assertEquals("127.0.0.1", DBUtilityAP.getFieldText(cur, "Settings_IP"));
		// The port is saved as text and must equal the port the server was really started on.
		assertEquals(String.valueOf(notesServer.getPort()), DBUtilityAP.getFieldText(cur, "Settings_PORT"));
		assertEquals("admin", DBUtilityAP.getFieldText(cur, "Settings_User_Name"));
		cur.close();
		// The books screen is run with the intent login produced before the relaunch; the relaunch
		// must then skip the login screen because the Settings row now exists.
		Robolectric.buildActivity(BookActivity.class, next).setup();

		assertEquals(BookActivity.class.getName(), launchQNote().getComponent().getClassName());
	}

	@Test
	public void wrongPasswordStaysOnLoginScreenWithItsMessage() throws Exception {
		LoginActivity login = login("127.0.0.1", "wrong");

		assertEquals(login.getString(R.string.loginnas_error_wrong_password), waitForErrorMessage());
		assertNull(shadowOf(login).getNextStartedActivity());
		// A refused login must save no Settings row, so the next launch still asks for a login.
		assertEquals(0, currentSettingsRows());
	}

	@Test
	public void emptyHostEndsInLibraryMessage() throws Exception {
		LoginActivity login = login("", "secret");

		// With no host the login still fails through the same dialog, carrying the unreachable
		// message.
		assertEquals(login.getString(R.string.loginnas_error_unreachable), waitForErrorMessage());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void logoutReturnsToLoginScreenWithSavedLoginGone() throws Exception {
		LoginActivity login = login("127.0.0.1", "secret");
		waitForStartedActivity(login);

		// Logout is started from the login activity left behind by the successful login; the
		// started intent is read from that activity's shadow.
		Logout.backToLoginActivity(login);

		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TASK must be set so the screens under the login screen are dropped.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertEquals(0, currentSettingsRows());
		// Logout must clear both the saved Settings row and the user held by the application.
		assertNull(app.getUser_2());
		assertEquals(LoginActivity.class.getName(), launchQNote().getComponent().getClassName());
	}

	private Intent launchQNote() throws Exception {
		final QNote qnote = Robolectric.buildActivity(QNote.class).setup().get();
		// QNote waits at least 3 s before it opens the next screen.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The main looper is paused in Robolectric, so the clock is moved on 500 ms per
				// poll; the start screen's delayed start fires once enough time has gone by.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				return shadowOf(qnote).peekNextStartedActivity() != null;
			}
		});
		// peek leaves the intent queued while polling; get removes it, so a later launch sees only
		// its own intent.
		return shadowOf(qnote).getNextStartedActivity();
	}

	private LoginActivity login(String host, String password) {
		// setup() runs the activity through create, start and resume so the form views exist
		// before they are filled in.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_host)).setText(host);
		((EditText) login.findViewById(R.id.login_port)).setText(String.valueOf(notesServer.getPort()));
		((EditText) login.findViewById(R.id.login_username)).setText("admin");
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		// The click only starts the login; callers wait for its outcome themselves.
		login.findViewById(R.id.login_button).performClick();
		return login;
	}

	private Intent waitForStartedActivity(final Activity activity) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(activity).getNextStartedActivity();
	}

	private String waitForErrorMessage() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// ProgressDialog is a subclass of AlertDialog and shows during the login, so it is
				// skipped in favour of the dialog that carries the result.
				return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
			}
		});
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Counts the current Settings rows and closes the cursor; 0 means no saved login.
	 */
	private int currentSettingsRows() {
		Cursor cur = DBUtilityAP.queryCurrentSettingsCursor(app);
		int count = cur.getCount();
		cur.close();
		return count;
	}
}
