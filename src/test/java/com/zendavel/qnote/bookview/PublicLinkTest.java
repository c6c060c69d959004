/*
 * Checks making a page public from the page list menu. The test follows the confirm dialog, the
 * share dialog's selected link and the link's body fetched over HTTP. It also checks sharing
 * through a chooser, copying to the clipboard, withdrawing the link and a link with a pass code.
 * pageMenu opens a row's settings menu and picks an item, selectedLink reads the share dialog, and
 * fetch downloads a link's body.
 */
package com.zendavel.qnote.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zendavel.qnote.R;
import com.zendavel.qnote.api.PageApi;
import com.zendavel.qnote.api.model.ReadPageOutput;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PublicLinkTest extends PagesTestBase {

	private void pageMenu(ListView pages, String name, int item) {
		pageRow(pages, name).findViewById(R.id.btn_page_setting).performClick();
		clickMenu(item);
	}

	/** The link the share dialog has selected. */
	private static String selectedLink(AlertDialog share) {
		android.view.ViewGroup rows = (android.view.ViewGroup) share.findViewById(R.id.url_select);
		for (int i = 0; i < rows.getChildCount(); i++) {
			RadioButton btn = (RadioButton) rows.getChildAt(i).findViewById(R.id.public_link_radio_btn);
			if (btn.isChecked())
				return (String) btn.getTag();
		}
		return null;
	}

	private static String fetch(String link) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
		// Status 400 and above is read from the error stream, so a failing link still yields a
		// body.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		// The \A delimiter makes the whole stream a single token; an empty stream gives an empty
		// string.
		Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String body = s.hasNext() ? s.next() : "";
		in.close();
		return body;
	}

	@Test
	public void makePublic_withAndWithoutPassCode_shareCopyWithdraw() throws Exception {
		BookActivity books = seedAndStart();
		PageListActivity list = openNote(books, "Trips", "Day 1");
		ListView pages = (ListView) list.findViewById(R.id.pagelistview);
		PageApi api = new PageApi(host);
		// Server ids, used to read the public link and pass code back through PageApi.
		int beach = Integer.parseInt(text("SELECT sp_id FROM PageTable WHERE page_name = 'Beach'", "sp_id"));
		int museum = Integer.parseInt(text("SELECT sp_id FROM PageTable WHERE page_name = 'Museum'", "sp_id"));

		// Without a pass code.
		pageMenu(pages, "Beach", R.string.page_make_public);
		AlertDialog ask = latestDialog();
		assertTrue(ask.isShowing());
		press(ask, AlertDialog.BUTTON_POSITIVE);
		AlertDialog share = latestDialog();
		String code = api.read(serverSid, beach).getData().getPublic_link();
		assertNotNull(code);
		String link = selectedLink(share);
		// The selected link ends with the public code the server stored for Beach; with no pass
		// code the password block is GONE.
		assertTrue(link, link.endsWith("/qnote/public/page/" + code));
		assertEquals(View.GONE, share.findViewById(R.id.pwd_block).getVisibility());
		assertTrue(fetch(link).contains("sand and sea"));

		// Share: the chooser carries the link. Copy: the clipboard has it.
		share.findViewById(R.id.app_share_btn).performClick();
		Intent chooser = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps an ACTION_SEND intent whose text is the link.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));
		settle();
		// Once the page is public, its row menu offers page_share_public to reopen the share
		// dialog.
		pageMenu(pages, "Beach", R.string.page_share_public);
		share = latestDialog();
		share.findViewById(R.id.clip_btn).performClick();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(list.getString(R.string.page_link_cpoied), ShadowToast.getTextOfLatestToast());

		// Withdraw: confirmed, then the server drops the link.
		pageMenu(pages, "Beach", R.string.page_share_public);
		share = latestDialog();
		share.findViewById(R.id.private_btn).performClick();
		// Withdrawing asks for confirmation; afterwards the server's public link is null and the
		// menu offers make public again.
		press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		settle();
		assertNull(api.read(serverSid, beach).getData().getPublic_link());
		pageRow(pages, "Beach").findViewById(R.id.btn_page_setting).performClick();
		assertTrue(menuHas(R.string.page_make_public));

		// With a pass code.
		pageMenu(pages, "Museum", R.string.page_make_public);
		ask = latestDialog();
		((CheckBox) ask.findViewById(R.id.require_password_checkBox)).setChecked(true);
		((EditText) ask.findViewById(R.id.password_editText)).setText("1234");
		press(ask, AlertDialog.BUTTON_POSITIVE);
		share = latestDialog();
		ReadPageOutput onServer = api.read(serverSid, museum).getData();
		// The pass code is stored on the server and shown in the now visible password block.
		assertEquals("1234", onServer.getPass_code());
		assertEquals(View.VISIBLE, share.findViewById(R.id.pwd_block).getVisibility());
		assertEquals("1234", ((TextView) share.findViewById(R.id.pwd_textview)).getText().toString());
		assertTrue(selectedLink(share).endsWith("/qnote/public/page/" + onServer.getPublic_link()));
	}
}
