/*
 * Opens pages from a note's page list in the page viewer under Robolectric and checks what the
 * viewer shows and starts. Pages, images and attachments are put on the server through PageApi,
 * then read or pulled into the app. Each content check polls with waitFor until the web view's
 * last loaded HTML holds the expected text. The tests cover content, attachments, the back menu
 * and which editor opens, the image pager and image quality choices, pictures on another host, and
 * a YouTube frame with no size.
 */
package com.zendavel.qnote.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zendavel.qnote.R;
import com.zendavel.qnote.api.PageApi;
import com.zendavel.qnote.editor.QNoteEditorActivity;
import com.zendavel.qnote.utility.AttachViewPagerFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageViewerTest extends PagesTestBase {

	/**
	 * Clicks the named row, takes the PageActivity it started and settles before returning; the
	 * name must be in the list.
	 */
	private PageActivity openPage(PageListActivity list, String name) throws Exception {
		ListView pages = (ListView) list.findViewById(R.id.pagelistview);
		int pos = names(pages, R.id.page_title).indexOf(name);
		pages.performItemClick(row(pages, pos), pos, pos);
		PageActivity page = open(list, PageActivity.class);
		settle();
		return page;
	}

	private String shown(PageActivity page) {
		WebView web = (WebView) page.findViewById(R.id.page_webview);
		// Null until the web view has been given HTML through loadDataWithBaseURL; otherwise the
		// HTML of the last such call.
		return shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void viewer_contentAttachmentsBackMenuEdit() throws Exception {
		BookActivity books = seedAndStart();
		// The attachment goes to the server page id sp_id, while the viewer and editor are later
		// checked against the local cp_id.
		int spid = Integer.parseInt(text("SELECT sp_id FROM PageTable WHERE page_name = 'Beach'", "sp_id"));
		File file = File.createTempFile("tickets", ".txt");
		FileOutputStream out = new FileOutputStream(file);
		out.write("two tickets".getBytes("UTF-8"));
		out.close();
		// The test treats status 0 as success.
		assertEquals(0, new PageApi(host).add_attachement(serverSid, spid, file).getStatus().intValue());

		PageListActivity list = openNote(books, "Trips", "Day 1");
		final PageActivity page = openPage(list, "Beach");

		// The page is read from the server and shown.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String data = shown(page);
				return data != null && data.contains("sand and sea");
			}
		});
		assertEquals("Beach", ((TextView) page.findViewById(R.id.page_view_page_name)).getText().toString());

		// Attachments: the strip lists the file; tapping it opens the attachment pager.
		page.findViewById(R.id.attachButton).performClick();
		ViewGroup strip = (ViewGroup) page.findViewById(R.id.attach_layout);
		assertEquals(View.VISIBLE, strip.getVisibility());
		// Exactly one child: the file attached above.
		assertEquals(1, strip.getChildCount());
		strip.getChildAt(0).performClick();
		idle();
		// Tapping the attachment puts the attachment pager in the page_activity container with the
		// local page id; popping the back stack returns to the page.
		Fragment shownFragment = page.getSupportFragmentManager().findFragmentById(R.id.page_activity);
		assertTrue(String.valueOf(shownFragment), shownFragment instanceof AttachViewPagerFragment);
		assertEquals(cpid("Beach"), shownFragment.getArguments().getInt("pageID"));
		page.getSupportFragmentManager().popBackStackImmediate();

		// Back menu: all books, this book, this note.
		page.findViewById(R.id.page_back_button).performClick();
		ListView menu = (ListView) shadowOf(page.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(3, menu.getAdapter().getCount());
		// Index 2 leads back to the note's page list with its local note id; index 1 leads to the
		// book screen with a positive book id.
		menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 2);
		Intent back = shadowOf(page).getNextStartedActivity();
		assertEquals(PageListActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(cnid("Day 1"), back.getBundleExtra("pageListBundle").getInt("noteID"));
		page.findViewById(R.id.page_back_button).performClick();
		menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
		back = shadowOf(page).getNextStartedActivity();
		assertEquals(BookActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(back.getBundleExtra("bookListBundle").getInt("bookID") > 0);

		// Edit: plain XML opens the native editor on this page.
		assertTrue(page.findViewById(R.id.edit_button).isEnabled());
		page.findViewById(R.id.edit_button).performClick();
		idle();
		Intent editor = shadowOf(page).getNextStartedActivity();
		assertNotNull(editor);
		assertEquals(QNoteEditorActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(cpid("Beach"), editor.getBundleExtra("pageEditorBundle").getInt("pageID"));
		close(page);

		// A page the native editor can't rebuild (a table) opens in the web editor.
		serverPage(day1, "Prices", "<body><table><tr><td>bread</td><td>2</td></tr></table></body>");
		Thread.sleep(1100);
		pull();
		final PageActivity prices = openPage(list, "Prices");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown(prices) != null && shown(prices).contains("<table>");
			}
		});
		prices.findViewById(R.id.edit_button).performClick();
		idle();
		editor = shadowOf(prices).getNextStartedActivity();
		// A page with a table sends edit to QNoteEditorPartialEditorActivity, still with the local
		// page id.
		assertEquals(com.zendavel.qnote.editor.QNoteEditorPartialEditorActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(cpid("Prices"), editor.getBundleExtra("pageEditorBundle").getInt("pageID"));
	}

	@Test
	public void viewer_imagePagerAndQualityFromViewerAndList() throws Exception {
		BookActivity books = seedAndStart();
		PageApi api = new PageApi(host);
		int spid = Integer.parseInt(text("SELECT sp_id FROM PageTable WHERE page_name = 'Lunch'", "sp_id"));
		File png = File.createTempFile("bread", ".png");
		// A 4 by 4 PNG is uploaded as an image; add_image returns the img tag that is then written
		// into Lunch's content.
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		String img = api.add_image(serverSid, spid, png);
		assertTrue(img, img.startsWith("<img"));
		com.zendavel.qnote.api.model.PageEditInput edit = new com.zendavel.qnote.api.model.PageEditInput();
		edit.setNote_id(day1);
		edit.setPage_name("Lunch");
		edit.setContent("<body><div>bread</div><p>" + img + "</p></body>");
		// The edit carries the version just read from the server for this page.
		edit.setVer(api.read(serverSid, spid).getData().getVer());
		assertEquals(0, api.edit(serverSid, spid, edit).getStatus().intValue());
		Thread.sleep(1100);
		pull();

		PageListActivity list = openNote(books, "Trips", "Day 1");
		final PageActivity page = openPage(list, "Lunch");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// shown once the image is in the local cache
				return shown(page) != null && shown(page).contains(".pic_cache");
			}
		});

		// Tapping the image (the page's script reports its src) opens the image pager on it.
		java.util.regex.Matcher src = java.util.regex.Pattern.compile("<img[^>]*src=\"([^\"]+)\"").matcher(shown(page));
		assertTrue(src.find());
		WebView web = (WebView) page.findViewById(R.id.page_webview);
		Object js = shadowOf(web).getJavascriptInterface("imageClick");
		((PageActivity.JsInterface) js).click(src.group(1));
		idle();
		Fragment pager = page.getSupportFragmentManager().findFragmentById(R.id.page_activity);
		assertTrue(String.valueOf(pager), pager instanceof com.zendavel.qnote.utility.ImageViewPagerFragment);
		// The default -1 makes a missing image_pos fail; the only image is at position 0.
		assertEquals(0, pager.getArguments().getInt("image_pos", -1));
		// Its quality menu fetches the image again in the chosen size.
		pager.getView().findViewById(R.id.img_setting_btn).performClick();
		ListView qualityMenu = (ListView) shadowOf(page.getApplication()).getLatestPopupWindow().getContentView();
		// The menu's adapter items are string resource ids; the row whose id is img_middle is
		// clicked.
		for (int i = 0; i < qualityMenu.getAdapter().getCount(); i++)
			if (((Integer) qualityMenu.getAdapter().getItem(i)).intValue() == R.string.img_middle)
				qualityMenu.performItemClick(qualityMenu.getAdapter().getView(i, null, qualityMenu), i, i);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until exactly one image cache row has a URL ending in type=middle.
				android.database.Cursor cur = app.getContentResolver().query(com.zendavel.qnote.DataBase.QNoteProvider.uriImgCache,
						null, "img_cache_url LIKE ?", new String[] {"%type=middle"}, null);
				int n = cur.getCount();
				cur.close();
				return n == 1;
			}
		});
		page.getSupportFragmentManager().popBackStackImmediate();

		// Quality from the viewer: small images, sent to the server.
		page.findViewById(R.id.page_img_quality).performClick();
		ListView menu = (ListView) shadowOf(page.getApplication()).getLatestPopupWindow().getContentView();
		int low = -1;
		// Finds the row for img_low by its resource id.
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (((Integer) menu.getAdapter().getItem(i)).intValue() == R.string.img_low)
				low = i;
		View lowRow = menu.getAdapter().getView(low, null, menu);
		menu.performItemClick(lowRow, low, low);
		settle();
		// Low quality rewrites the page's image URLs on the server with ?type=small.
		assertTrue(api.read(serverSid, spid).getData().getContent(), api.read(serverSid, spid).getData().getContent().contains("?type=small"));
		close(page);

		// Quality from the page list: original size.
		ListView pages = (ListView) list.findViewById(R.id.pagelistview);
		pageRow(pages, "Lunch").findViewById(R.id.btn_page_setting).performClick();
		clickMenu(R.string.img_quality);
		android.app.AlertDialog dialog = latestDialog();
		ViewGroup choices = (ViewGroup) dialog.findViewById(R.id.quality_select);
		for (int i = 0; i < choices.getChildCount(); i++) {
			android.widget.RadioButton b = (android.widget.RadioButton) choices.getChildAt(i).findViewById(R.id.img_quality_radio_btn);
			// Each radio button is tagged with its label string; the one tagged img_original is
			// checked, and after confirming, the server content asks for ?type=origin.
			if (list.getString(R.string.img_original).equals(b.getTag()))
				b.setChecked(true);
		}
		press(dialog, android.app.AlertDialog.BUTTON_POSITIVE);
		settle();
		String content = api.read(serverSid, spid).getData().getContent();
		assertTrue(content, content.contains("?type=origin"));
	}

	/** A picture from another site is fetched without the NAS session id. */
	@Test
	public void viewer_pictureFromAnotherSiteIsFetchedWithoutTheSession() throws Exception {
		// Synchronized because the handler runs on the HTTP server's thread while the test thread
		// reads the list.
		final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
		// Port 0 takes a free local port, read back later through getAddress.
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				asked.add(ex.getRequestURI().toString());
				// 404 with length -1 sends no body; only the request URI matters.
				ex.sendResponseHeaders(404, -1);
				ex.close();
			}
		});
		site.start();
		try {
			BookActivity books = seedAndStart();
			serverPage(day1, "Map", "<body><p><img src=\"http://localhost:" + site.getAddress().getPort() + "/map.png\"/></p></body>");
			Thread.sleep(1100);
			pull();
			openPage(openNote(books, "Trips", "Day 1"), "Map");
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return !asked.isEmpty();
				}
			});
			// No recorded request URI may carry a sid= parameter.
			assertFalse(asked.toString(), asked.toString().contains("sid="));
		} finally {
			// Stops the server even when an assertion fails.
			site.stop(0);
		}
	}

	@Test
	public void viewer_youTubeFrameWithoutSize() throws Exception {
		BookActivity books = seedAndStart();
		serverPage(day1, "Clip", "<body><p><iframe src=\"http://www.youtube.com/embed/abc\"></iframe></p><div>a clip</div></body>");
		Thread.sleep(1100);
		pull();
		final PageActivity page = openPage(openNote(books, "Trips", "Day 1"), "Clip");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown(page) != null && shown(page).contains("a clip");
			}
		});
	}
}
