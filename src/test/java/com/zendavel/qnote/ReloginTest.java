package com.zendavel.qnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.zendavel.qnote.api.BookApi;
import com.zendavel.qnote.api.UserApi;
import com.zendavel.qnote.api.model.GetBookListOutput;
import com.zendavel.qnote.bookview.BookActivity;
import com.zendavel.qnote.syncservice.SyncService2;

import org.junit.Test;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import server.NotesServer;

/**
 * After the network broke, the network-warning icon logs in again and the queued change goes
 * out; the slide menu's sync row logs in again when the sync service is not running.
 */
public class ReloginTest extends AppStartBase {

	@Test
	public void warningIconLogsInAgainAndSendsTheQueuedBook_syncRowRenewsTheSession() throws Exception {
		BookActivity books = loginFromStart();
		final View warning = books.findViewById(R.id.book_network_abnormal);
		assertEquals(View.GONE, warning.getVisibility());
		String firstSid = app.getUser_2().getSid();

		// The NAS goes away; a book added now stays queued and the warning icon shows.
		int port = notesServer.getPort();
		notesServer.stop();
		books.findViewById(R.id.add_book_button).performClick();
		press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor("the network warning", new Callable<Boolean>() {
			public Boolean call() {
				return warning.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(1, queued());

		// Minutes later the NAS is back, restarted: the app's session is gone there.
		Map<String, String> users = new HashMap<String, String>();
		users.put(USER, PASSWORD);
		notesServer = new NotesServer(port, users);
		notesServer.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		warning.performClick();
		settle();

		String secondSid = app.getUser_2().getSid();
		assertFalse(firstSid.equals(secondSid));
		assertEquals(View.GONE, warning.getVisibility());
		assertEquals(0, queued());
		boolean onServer = false;
		for (GetBookListOutput b : new BookApi(host).get_list(secondSid).getData())
			onServer |= books.getString(R.string.unnamed_book).equals(b.getBook_name());
		assertTrue(onServer);

		// The session ends on the server; with the sync service not running, the slide menu's sync
		// row logs in again.
		stopService(SyncService2.class);
		new UserApi(host).logout(secondSid);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		books.findViewById(R.id.book_slide_btn).performClick();
		books.findViewById(R.id.btn_slide_sync).performClick();
		final String endedSid = secondSid;
		waitFor("a new session", new Callable<Boolean>() {
			public Boolean call() {
				return !endedSid.equals(app.getUser_2().getSid());
			}
		});
		assertEquals(0, new UserApi(host).who(app.getUser_2().getSid()).getStatus().intValue());
	}
}
