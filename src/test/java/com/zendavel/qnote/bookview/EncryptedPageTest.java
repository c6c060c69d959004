/*
 * Encrypts, opens, re-keys and decrypts one seeded page, Beach in note Day 1 of book Trips,
 * through its page-list popup. Each step is checked three ways: the toast, the server through
 * PageApi reads with or without the code, and the local PageTable p_encrypt flag. openDay1() must
 * run first, because it fills the list, pages and spid fields that the helpers and assertions use.
 * The first test also cuts the server and the network, to show that the stored copy still opens
 * with the right password.
 */
package com.zendavel.qnote.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.zendavel.qnote.R;
import com.zendavel.qnote.api.PageApi;
import com.zendavel.qnote.syncservice.SyncService2;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EncryptedPageTest extends PagesTestBase {

	private PageListActivity list;
	private ListView pages;
	/**
	 * The server page id of Beach, read from the local PageTable sp_id column.
	 */
	private int spid;

	/** Day 1's page list, reached from the book list, and the server id of its page Beach. */
	private void openDay1() throws Exception {
		list = openNote(seedAndStart(), "Trips", "Day 1");
		pages = (ListView) list.findViewById(R.id.pagelistview);
		spid = Integer.parseInt(text("SELECT sp_id FROM PageTable WHERE page_name = 'Beach'", "sp_id"));
	}

	private void pageMenu(ListView pages, String name, int item) {
		pageRow(pages, name).findViewById(R.id.btn_page_setting).performClick();
		clickMenu(item);
	}

	/**
	 * Clicks the named row, then takes the PageActivity started from the list.
	 */
	private PageActivity openPage(PageListActivity list, String name) throws Exception {
		ListView pages = (ListView) list.findViewById(R.id.pagelistview);
		int pos = names(pages, R.id.page_title).indexOf(name);
		pages.performItemClick(row(pages, pos), pos, pos);
		return open(list, PageActivity.class);
	}

	/**
	 * Returns the HTML last loaded into the page's WebView. It returns "" when nothing has been
	 * loaded yet, so the contains() polling below never meets null.
	 */
	private static String shown(PageActivity page) {
		WebView web = (WebView) page.findViewById(R.id.page_webview);
		return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	private void typePassword(String password) {
		AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.encrypted_page_pwd)).setText(password);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * The password and its confirmation are typed the same. The success toast is asserted at once,
	 * so a failed encryption stops the test here.
	 */
	private void encrypt(ListView pages, String password) {
		pageMenu(pages, "Beach", R.string.encrypt_page);
		AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.add_encrypt_page_pwd)).setText(password);
		((EditText) dialog.findViewById(R.id.add_encrypt_page_pwd_confirm)).setText(password);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(pages.getContext().getString(R.string.successfully_encrypted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void encrypt_openWithPassword_offlineOnlyTheStoredMd5() throws Exception {
		openDay1();
		PageApi api = new PageApi(host);

		// Encrypt with pw1 (not remembered).
		encrypt(pages, "pw1");
		// After encryption, a plain read answers 103, while a read with pw1 answers 0. Locally the
		// page is flagged "1".
		assertEquals(103, api.read(serverSid, spid).getStatus().intValue());
		assertEquals(0, api.readWithEncryptCode(serverSid, spid, "pw1").getStatus().intValue());
		assertEquals("1", text("SELECT p_encrypt FROM PageTable WHERE sp_id = " + spid, "p_encrypt"));

		// Open it: the password is asked for; a wrong one is refused and asked again.
		final PageActivity page = openPage(list, "Beach");
		settle();
		AlertDialog ask = latestDialog();
		assertTrue(ask.isShowing());
		typePassword("nope");
		settle();
		assertEquals(list.getString(R.string.error_pwd), ShadowToast.getTextOfLatestToast());
		// A wrong password brings up a new password dialog rather than reusing the first one.
		assertNotSame(ask, latestDialog());
		typePassword("pw1");
		settle();
		// Polls until the WebView holds the page text, since the content loads only after the
		// right password.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown(page).contains("sand and sea");
			}
		});
		// grayLayout covers the page until it is unlocked, and is GONE once the text shows.
		assertEquals(View.GONE, page.findViewById(R.id.grayLayout).getVisibility());
		close(page);

		// Offline, the NAS gone: the stored content opens only with a password matching the stored
		// MD5; the page's failed read asks for it once more.
		notesServer.stop();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network info makes SyncService2.isNetworkAvailable() report false,
		// as asserted next.
		shadowOf(cm).setActiveNetworkInfo(null);
		PageActivity offline = openPage(list, "Beach");
		assertFalse(SyncService2.isNetworkAvailable());
		typePassword("nope");
		assertEquals(list.getString(R.string.error_pwd), ShadowToast.getTextOfLatestToast());
		// A wrong password offline leaves the cover in place.
		assertEquals(View.VISIBLE, offline.findViewById(R.id.grayLayout).getVisibility());
		typePassword("pw1");
		assertEquals(View.GONE, offline.findViewById(R.id.grayLayout).getVisibility());
	}

	@Test
	public void changePassword_thenDecrypt() throws Exception {
		openDay1();
		PageApi api = new PageApi(host);
		encrypt(pages, "pw1");

		// A wrong old password is refused, then pw1 -> pw2.
		pageMenu(pages, "Beach", R.string.change_pwd);
		AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.old_pwd)).setText("bad");
		((EditText) dialog.findViewById(R.id.new_pwd)).setText("pw2");
		((EditText) dialog.findViewById(R.id.new_pwd_confirm)).setText("pw2");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		// A wrong old password gets the error_pwd toast.
		assertEquals(list.getString(R.string.error_pwd), ShadowToast.getTextOfLatestToast());
		pageMenu(pages, "Beach", R.string.change_pwd);
		dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.old_pwd)).setText("pw1");
		((EditText) dialog.findViewById(R.id.new_pwd)).setText("pw2");
		((EditText) dialog.findViewById(R.id.new_pwd_confirm)).setText("pw2");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(list.getString(R.string.successfully_changed_pwd), ShadowToast.getTextOfLatestToast());
		// After the change, the server accepts pw2 and answers 103 to pw1.
		assertEquals(0, api.readWithEncryptCode(serverSid, spid, "pw2").getStatus().intValue());
		assertEquals(103, api.readWithEncryptCode(serverSid, spid, "pw1").getStatus().intValue());

		// Decrypt with pw2: open for everyone again.
		pageMenu(pages, "Beach", R.string.decrypt);
		dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.decrypt_page_pwd)).setText("pw2");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(list.getString(R.string.successfully_decrypted), ShadowToast.getTextOfLatestToast());
		// After decrypting, a plain read succeeds again and the local flag returns to "0".
		assertEquals(0, api.read(serverSid, spid).getStatus().intValue());
		assertEquals("0", text("SELECT p_encrypt FROM PageTable WHERE sp_id = " + spid, "p_encrypt"));
		settle();
		// Once the list settles, the row previews the page text in plain form again.
		assertEquals("sand and sea", ((android.widget.TextView) pageRow(pages, "Beach").findViewById(R.id.page_content)).getText().toString());
	}
}
