package com.zendavel.qnote.slidemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.zendavel.qnote.AppStartBase;
import com.zendavel.qnote.R;
import com.zendavel.qnote.ScreensFixture;
import com.zendavel.qnote.bookview.BookActivity;
import com.zendavel.qnote.bookview.FileActivity;
import com.zendavel.qnote.bookview.TagActivity;
import com.zendavel.qnote.editor.QNoteEditorActivity;
import com.zendavel.qnote.qcalendar.QCalendarActivity;
import com.zendavel.qnote.settings.SettingsActivity;
import com.zendavel.qnote.template.TemplateActivity2;
import com.zendavel.qnote.todolist.TodoListActivity;

import org.junit.Test;

/**
 * The slide menu of the app's own start: launcher, login screen, book list after the first pull.
 */
public class SlideMenuTest extends AppStartBase {

	private int id(String sql, String column) {
		Cursor cur = ScreensFixture.rawQuery(app, sql);
		cur.moveToFirst();
		int v = cur.getInt(cur.getColumnIndex(column));
		cur.close();
		return v;
	}

	private Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	private Activity entry(Activity from, int id, Class<?> expected) throws Exception {
		from.findViewById(id).performClick();
		Intent next = shadowOf(app).peekNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return follow(from);
	}

	@Test
	public void menuEntriesOpenTheirScreens() throws Exception {
		BookActivity books = loginFromStart();
		int note = id("SELECT cn_id FROM NoteTable WHERE note_is_default = 1", "cn_id");
		int book = id("SELECT cb_id FROM BookTable WHERE book_is_default = 1", "cb_id");
		int[] buttons = {R.id.btn_new_page, R.id.btn_new_photo, R.id.btn_new_voice, R.id.btn_attachment};
		for (int i = 0; i < buttons.length; i++) {
			books.findViewById(buttons[i]).performClick();
			Intent editor = started();
			assertEquals(QNoteEditorActivity.class.getName(), editor.getComponent().getClassName());
			Bundle b = editor.getBundleExtra("pageEditorBundle");
			assertEquals(i + 1, b.getInt("pageType"));
			assertEquals(note, b.getInt("noteID"));
			assertEquals(book, b.getInt("bookID"));
		}

		Activity templates = entry(books, R.id.template_block, TemplateActivity2.class);
		assertEquals(note, templates.getIntent().getIntExtra("noteID", -1));
		Activity tags = entry(templates, R.id.tag_block, TagActivity.class);
		Activity calendar = entry(tags, R.id.calendar, QCalendarActivity.class);
		Activity todo = entry(calendar, R.id.todoList, TodoListActivity.class);
		Activity settings = entry(todo, R.id.settings, SettingsActivity.class);
		Activity files = entry(settings, R.id.fileList, FileActivity.class);
		files.findViewById(R.id.all_books).performClick();
		Intent all = started();
		assertEquals(BookActivity.class.getName(), all.getComponent().getClassName());
		assertTrue((all.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
