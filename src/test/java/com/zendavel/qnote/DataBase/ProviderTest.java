package com.zendavel.qnote.DataBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.zendavel.qnote.ScreensFixture;
import com.zendavel.qnote.utility.PageInfoData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * QNoteProvider as the screens and the widgets use it: a table's writes wake the observers that
 * the page list, the viewer and the calendar register on that table, writes through a _NoNotify
 * URI wake no one, and the widgets' *_Widget_NoNotify URIs are woken only by the app's explicit
 * notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void pageWritesWakeThePageObserversAndOnlyTheAppsOwnNotifyWakesTheWidgets() {
		ScreensFixture f = ScreensFixture.login(app);
		ContentResolver resolver = app.getContentResolver();
		Changes pages = Changes.on(resolver, QNoteProvider.uriPageTable, true);
		Changes widgetPages = Changes.on(resolver, QNoteProvider.uriPageTableForWidget, false);
		Changes widgetSettings = Changes.on(resolver, QNoteProvider.uriSettingsForWidget, false);

		// The page list's cursor: a table query that is told when its table changes.
		Cursor list = DBUtilityAP.queryPageCursorByNoteID(app, f.noteCID);
		assertEquals(2, list.getCount());
		Cursor notes = resolver.query(QNoteProvider.uriNoteTable, null, "cn_id = ?",
				new String[] { String.valueOf(f.noteCID) }, null);
		Changes listCursor = new Changes();
		notes.registerContentObserver(listCursor);

		PageInfoData page = new PageInfoData();
		page.setPageName("Shopping");
		page.setPageContent("<body><div>milk</div></body>");
		page.setBookID(f.bookCID);
		page.setNoteID(f.noteCID);
		page.setSettingID(f.settingID);
		page.setCreateTime("0");
		page.setUpdateTime("0");
		page.setLastReadTime("1");
		int cpid = (int) DBUtilityAP.insertPage(app, page, true);
		assertTrue(cpid > 0);
		assertEquals(1, pages.count);
		assertEquals(0, widgetPages.count);

		// The sync writes without waking the screens.
		ContentValues name = new ContentValues();
		name.put("page_name", "Groceries");
		assertEquals(1, resolver.update(QNoteProvider.uriPageTable_NoNotify, name, "cp_id = ?",
				new String[] { String.valueOf(cpid) }));
		assertEquals(1, pages.count);
		Cursor recent = DBUtilityAP.queryPageCursorByReadTime(app, f.settingID);
		recent.moveToFirst();
		assertEquals("Groceries", recent.getString(recent.getColumnIndex("page_name")));
		recent.close();

		ContentValues color = new ContentValues();
		color.put("note_color", "#00ff00");
		resolver.update(QNoteProvider.uriNoteTable, color, "cn_id = ?", new String[] { String.valueOf(f.noteCID) });
		assertEquals(1, listCursor.count);

		DBUtilityAP.deletePageByPageCID(app, cpid);
		assertTrue(pages.count >= 2);
		assertEquals(1, widgetPages.count);
		assertEquals(0, widgetSettings.count);
		Cursor gone = DBUtilityAP.queryPageByPageCID(app, cpid);
		assertEquals(0, gone.getCount());
		gone.close();
		list.close();
		notes.close();
	}

	/** Counts the changes reported to it; with no handler, onChange runs at once. */
	static class Changes extends ContentObserver {
		int count;

		Changes() {
			super(null);
		}

		static Changes on(ContentResolver resolver, Uri uri, boolean descendants) {
			Changes c = new Changes();
			resolver.registerContentObserver(uri, descendants, c);
			return c;
		}

		@Override
		public void onChange(boolean selfChange) {
			count++;
		}
	}
}
