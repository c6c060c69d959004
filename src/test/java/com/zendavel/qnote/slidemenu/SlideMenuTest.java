/*
 * Covers the slide-menu entries from the app's start that do not open list screens. These are the
 * new page types and templates, settings, tags, calendar, log out, sync now, recent pages and
 * counts, and the language check. id runs SQL against the app's database and returns the first
 * column of the first row as an int. entry clicks a menu item, checks which activity is next to
 * start, then follows it, and title reads a dialog's title through its shadow.
 * getNextStartedActivity consumes the started intent, while peekNextStartedActivity leaves it in
 * place for follow.
 */
package com.zendavel.qnote.slidemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zendavel.qnote.AppStartBase;
import com.zendavel.qnote.LoginActivity;
import com.zendavel.qnote.R;
import com.zendavel.qnote.ScreensFixture;
import com.zendavel.qnote.api.BookApi;
import com.zendavel.qnote.api.NoteApi;
import com.zendavel.qnote.api.PageApi;
import com.zendavel.qnote.api.model.GetBookListOutput;
import com.zendavel.qnote.api.model.PageAddInput;
import com.zendavel.qnote.bookview.BookActivity;
import com.zendavel.qnote.bookview.PageActivity;
import com.zendavel.qnote.bookview.TagActivity;
import com.zendavel.qnote.editor.QNoteEditorActivity;
import com.zendavel.qnote.qcalendar.QCalendarActivity;
import com.zendavel.qnote.settings.SettingsActivity;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.template.TemplateActivity2;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The slide menu from the app's own start (launcher, login screen, book list after the first
 * pull). AppStartTest already walks the entries that open the list screens; these are the rest.
 */
public class SlideMenuTest extends AppStartBase {

	private int id(String sql) {
		Cursor cur = ScreensFixture.rawQuery(app, sql);
		// moveToFirst's result is not checked, so each query passed here must return a row. A
		// count(*) query always does.
		cur.moveToFirst();
		int v = cur.getInt(0);
		cur.close();
		return v;
	}

	private Activity entry(Activity from, int id, Class<?> expected) throws Exception {
		from.findViewById(id).performClick();
		// The intent is only peeked, so follow can still use it.
		assertEquals(expected.getName(), shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
		return follow(from);
	}

	private String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	@Test
	public void newPageEntriesOpenTheEditorInTheDefaultNote_orSayThereIsNone() throws Exception {
		BookActivity books = loginFromStart();
		// The first book list opens before the first pull; its menu learns the default note when the pull ends.
		int note = id("SELECT cn_id FROM NoteTable WHERE note_is_default = 1");
		int book = id("SELECT cb_id FROM BookTable WHERE book_is_default = 1");
		int[] buttons = {R.id.btn_new_page, R.id.btn_new_photo, R.id.btn_new_voice, R.id.btn_attachment};
		// The four buttons start the editor with pageType 1 to 4 in array order: new page 1, photo
		// 2, voice 3, attachment 4.
		for (int i = 0; i < buttons.length; i++) {
			books.findViewById(buttons[i]).performClick();
			Intent editor = shadowOf(app).getNextStartedActivity();
			assertEquals(QNoteEditorActivity.class.getName(), editor.getComponent().getClassName());
			// The editor gets its values in a bundle under pageEditorBundle, while the template
			// screen below gets plain int extras.
			Bundle b = editor.getBundleExtra("pageEditorBundle");
			assertEquals(i + 1, b.getInt("pageType"));
			assertEquals(note, b.getInt("noteID"));
			assertEquals(book, b.getInt("bookID"));
		}
		books.findViewById(R.id.template_block).performClick();
		Intent template = shadowOf(app).getNextStartedActivity();
		assertEquals(TemplateActivity2.class.getName(), template.getComponent().getClassName());
		// -1 is only the fallback for a missing extra, so a match shows the extra was set.
		assertEquals(note, template.getIntExtra("noteID", -1));
		assertEquals(book, template.getIntExtra("bookID", -1));

		assertEquals(View.VISIBLE, books.findViewById(R.id.settings).getVisibility());
		books.findViewById(R.id.settings).performClick();
		// Settings is only checked as the next started activity here, not followed.
		assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		Activity tags = entry(books, R.id.tag_block, TagActivity.class);
		tags.findViewById(R.id.all_books).performClick();
		Intent all = shadowOf(app).getNextStartedActivity();
		assertEquals(BookActivity.class.getName(), all.getComponent().getClassName());
		// The flag is tested bitwise because other flags may also be set on the intent.
		assertTrue((all.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// No note left in any book: new page and templates only say so.
		app.getContentResolver().delete(com.zendavel.qnote.DataBase.QNoteProvider.uriNoteTable, null, null);
		Activity calendar = entry(tags, R.id.calendar, QCalendarActivity.class);
		calendar.findViewById(R.id.btn_new_voice).performClick();
		calendar.findViewById(R.id.template_block).performClick();
		// Neither the voice entry nor the template entry starts anything, and the latest dialog is
		// the no-default notice.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		assertEquals(app.getString(R.string.no_default_setting_title), title(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void logOutConfirms_andWarnsWhenChangesWaitForTheServer() throws Exception {
		BookActivity books = loginFromStart();
		books.findViewById(R.id.logout2).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.logout), title(dialog));
		// The negative button cancels this first logout, so the test goes on logged in.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		// Offline, a renamed book waits in the queue.
		notesServer.stop();
		int book = id("SELECT cb_id FROM BookTable WHERE book_is_default = 1");
		int sbid = id("SELECT sb_id FROM BookTable WHERE book_is_default = 1");
		// A sync action is queued for the default book, passing its server id and local id as
		// strings.
		QNoteSyncMachine2.addSyncAction(books, String.valueOf(sbid), String.valueOf(book), 8209, -1, -1);
		step();
		books.findViewById(R.id.logout2).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With a change still queued, the logout dialog shows the data-loss title instead of the
		// plain one.
		assertEquals(app.getString(R.string.logout_data_lose), title(dialog));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		step();
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// After confirming, no user is marked current in Settings, and SyncMeta is empty.
		assertEquals(0, id("SELECT count(*) FROM Settings WHERE Settings_Current_User = 1"));
		assertEquals(0, id("SELECT count(*) FROM SyncMeta"));
	}

	@Test
	public void syncNowPullsWhatChangedOnTheServer_andShowsTheStatus() throws Exception {
		BookActivity books = loginFromStart();
		new BookApi(host).mk(serverSid, "Made on the web");
		Thread.sleep(1100);
		books.findViewById(R.id.btn_slide_sync).performClick();
		step();
		settle();
		AdapterView<?> list = (AdapterView<?>) books.findViewById(R.id.booklistview);
		assertTrue(texts(list).toString(), texts(list).contains("Made on the web"));
		// Two books are counted: the default notebook and the one made on the web.
		assertEquals("2", ((TextView) books.findViewById(R.id.book_count)).getText().toString());
		assertEquals(View.VISIBLE, books.findViewById(R.id.btn_slide_sync).getVisibility());
		// Once the sync is done, the sync button is visible again and the progress view is gone.
		assertEquals(View.GONE, books.findViewById(R.id.sync_progress).getVisibility());

		// A status line the service broadcasts shows in the menu.
		app.sendBroadcast(new Intent("sync_update_broadcast").putExtra("sync_status", "Pulling 3 pages"));
		step();
		assertEquals("Pulling 3 pages", ((TextView) books.findViewById(R.id.slide_sync_text)).getText().toString());
	}

	@Test
	public void recentPagesOpenThePage_andCountsShowBooksAndTags() throws Exception {
		new BookApi(host).mk(serverSid, "Travel");
		PageAddInput input = new PageAddInput();
		// The page is made on the server before login, so its note comes from the server's default
		// book.
		input.setNote_id(defaultNoteOnServer());
		input.setPage_name("Trip plan");
		input.setContent("<body><div>Pack the tent</div></body>");
		input.setTag_list(new String[] {"trip"});
		new PageApi(host).mk(serverSid, input);
		BookActivity books = loginFromStart();

		// Read the page: book, note, page list, viewer.
		clickRow((AdapterView<?>) books.findViewById(R.id.booklistview), "My Notebook");
		settle();
		clickRow((AdapterView<?>) books.findViewById(R.id.notelistview), "My Note");
		Activity pages = follow(books);
		clickRow((AdapterView<?>) pages.findViewById(R.id.pagelistview), "Trip plan");
		Activity viewer = follow(pages);
		// The local page id is read to compare with the id the recent-page entry opens.
		int trip = id("SELECT cp_id FROM PageTable WHERE page_name = 'Trip plan'");

		Activity tags = entry(viewer, R.id.tag_block, TagActivity.class);
		// The system book is not counted.
		assertEquals("2", ((TextView) tags.findViewById(R.id.book_count)).getText().toString());
		// The count is one tag, trip, from the page made above.
		assertEquals("1", ((TextView) tags.findViewById(R.id.tag_count)).getText().toString());
		ViewPager pager = (ViewPager) tags.findViewById(R.id.recent_viewpager);
		// Only the page read above appears among the recent pages.
		assertEquals(1, pager.getAdapter().getCount());
		View first = pager.getChildAt(0);
		assertTrue(texts(first).toString(), texts(first).contains("Trip plan"));
		first.performClick();
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
		// The recent entry opens the viewer with the local page id in pageViewerBundle.
		assertEquals(trip, page.getBundleExtra("pageViewerBundle").getInt("pageID"));
	}

	@Test
	public void languageChangeResetsTheSyncStatus_andTemplatesAreOfferedInChineseAndEnglishOnly() throws Exception {
		BookActivity books = loginFromStart();
		assertEquals(View.VISIBLE, books.findViewById(R.id.template_block).getVisibility());
		// A status is set first, so the reset to press_to_sync on the language change can be seen.
		SyncService2.setSyncStatus("Pulling 3 pages");
		java.util.Locale before = java.util.Locale.getDefault();
		try {
			// Locale.setDefault changes the default for the whole JVM, so the old locale is
			// restored in finally for later tests.
			java.util.Locale.setDefault(java.util.Locale.FRENCH);
			Activity tags = entry(books, R.id.tag_block, TagActivity.class);
			assertEquals(View.GONE, tags.findViewById(R.id.template_block).getVisibility());
			assertEquals(app.getString(R.string.press_to_sync), ((TextView) tags.findViewById(R.id.slide_sync_text)).getText().toString());
			assertEquals(app.getString(R.string.press_to_sync), SyncService2.getSyncStatus());
			// The service records the new language code, fr.
			assertEquals("fr", SyncService2.getCurLan());
		} finally {
			java.util.Locale.setDefault(before);
		}
	}

	private int defaultNoteOnServer() {
		// Returns the first note of the first book flagged default. If there is no default book,
		// the test fails with an AssertionError.
		for (GetBookListOutput b : new BookApi(host).get_list(serverSid).getData()) {
			if (Boolean.TRUE.equals(b.getIs_default()))
				return new NoteApi(host).get_list(serverSid, b.getBook_id()).getData().get(0).getNote_id();
		}
		throw new AssertionError("no default book on the server");
	}
}
