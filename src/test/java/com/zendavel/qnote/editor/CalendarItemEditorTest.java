/*
 * Drives the page editor's calendar item under Robolectric. A new page is opened from the page
 * list's new-page button, and the calendar button swaps a CalendarFragment into the editor's main
 * container. fill sets the form's start, end and description fields by reflection before pressing
 * its OK button. The first test adds an item, edits it in place, saves, and checks both
 * ScheduleTable and the page content on the server. The second recreates the editor while the form
 * is open and expects it back without the form.
 */
package com.zendavel.qnote.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.zendavel.qnote.R;
import com.zendavel.qnote.bookview.PageListActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * A new page from the slide menu gets a calendar item through the calendar form, the item is
 * edited through its calendar icon, and the save stores the event in ScheduleTable and sends the
 * page with its calendar block.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarItemEditorTest extends EditorJobsBase {

	QNoteEditorActivity newPageFromSlideMenu() throws Exception {
		PageListActivity list = pageList();
		list.findViewById(R.id.btn_new_page).performClick();
		return (QNoteEditorActivity) follow(list);
	}

	static Fragment calendarForm(QNoteEditorActivity editor) {
		idle();
		// idle first lets the fragment transaction run; only then does the editor's main container
		// hold the form.
		Fragment form = editor.getSupportFragmentManager().findFragmentById(R.id.qnote_editor_main);
		assertTrue(form instanceof CalendarFragment);
		return form;
	}

	/**
	 * Depth-first search for a Button whose text equals text, returning the first match in child
	 * order, or null when none matches.
	 */
	static Button button(View root, String text) {
		if (root instanceof Button && text.equals(((Button) root).getText().toString()))
			return (Button) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				Button b = button(((ViewGroup) root).getChildAt(i), text);
				if (b != null)
					return b;
			}
		return null;
	}

	static void fill(QNoteEditorActivity editor, Fragment form, String desc, int hour, int minute) {
		// The form's own Calendar objects are changed in place, so the form reads these values
		// when OK is pressed.
		Calendar start = ReflectionHelpers.getField(form, "start");
		Calendar end = ReflectionHelpers.getField(form, "end");
		start.set(2026, Calendar.DECEMBER, 20, hour, minute, 0);
		// End is one hour after start on the same day: hour 14, minute 0 gives 14:00 to 15:00, the
		// range asserted below.
		end.set(2026, Calendar.DECEMBER, 20, hour + 1, minute, 0);
		((EditText) ReflectionHelpers.getField(form, "desc")).setText(desc);
		button(form.getView(), editor.getString(R.string.str_ok)).performClick();
		idle();
	}

	@Test
	public void calendarItemInsertedAndEdited_savedInScheduleTableAndSent() throws Exception {
		QNoteEditorActivity editor = newPageFromSlideMenu();
		QNoteEditorPageLayout pageLayout = NewPageEditorTest.pageLayout(editor);
		NewPageEditorTest.item(editor, 0).getEditText().requestFocus();
		idle();
		NewPageEditorTest.type(editor, "Agenda");

		editor.findViewById(R.id.editor_btn_add_calendar).performClick();
		fill(editor, calendarForm(editor), "Meeting", 12, 30);
		// Item 0 holds the typed text and item 1 the new calendar item.
		assertEquals(2, pageLayout.getChildCount());
		QNoteEditorEditItemLayout calendarItem = NewPageEditorTest.item(editor, 1);
		assertTrue(calendarItem.isCalendar());
		String calendarID = calendarItem.getCalendarID();

		// Tapping the item's calendar view reopens the form for that item; the second fill
		// replaces its values instead of adding an item, so the count stays 2 and the calendar ID
		// is kept.
		calendarItem.findViewById(R.id.calendar_view).performClick();
		fill(editor, calendarForm(editor), "Review", 14, 0);
		assertEquals(2, pageLayout.getChildCount());
		calendarItem = NewPageEditorTest.item(editor, 1);
		assertEquals("2026-12-20 14:00 - 2026-12-20 15:00 - Review", calendarItem.getTextContent().toString());
		assertEquals(calendarID, calendarItem.getCalendarID());

		editor.findViewById(R.id.editor_btn_test).performClick();
		idle();
		int cpid = NewPageEditorTest.savedPageID(editor);
		Cursor cur = com.zendavel.qnote.ScreensFixture.rawQuery(app, "SELECT * FROM ScheduleTable WHERE pageid = " + cpid);
		// One ScheduleTable row for the page, holding the edited values and not the first ones.
		assertEquals(1, cur.getCount());
		cur.moveToFirst();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// starttime and endtime are millisecond values, formatted back here with the date pattern
		// the item text uses.
		assertEquals("2026-12-20 14:00", f.format(cur.getLong(cur.getColumnIndex("starttime"))));
		assertEquals("2026-12-20 15:00", f.format(cur.getLong(cur.getColumnIndex("endtime"))));
		assertEquals("Review", cur.getString(cur.getColumnIndex("descript")));
		assertEquals(calendarID, cur.getString(cur.getColumnIndex("c_calendar_id")));
		cur.close();

		settle();
		String onServer = serverPage(cpid).getContent();
		// The server's copy of the page must carry the event's time, description and calendar ID.
		assertTrue(onServer, onServer.contains("2026-12-20 14:00") && onServer.contains("Review") && onServer.contains(calendarID));
	}

	/** The system rebuilds the editor (a configuration change it does not handle) while the form is open. */
	@Test
	public void calendarFormOpenWhenTheEditorIsRebuilt_editorComesBackWithoutIt() throws Exception {
		pageList().findViewById(R.id.btn_new_page).performClick();
		// Builds the editor from the started intent with a controller instead of following it, so
		// the test can call recreate on it.
		ActivityController<QNoteEditorActivity> controller = Robolectric.buildActivity(QNoteEditorActivity.class,
				shadowOf(app).getNextStartedActivity()).setup();
		controller.get().findViewById(R.id.editor_btn_add_calendar).performClick();
		calendarForm(controller.get());

		controller.recreate();
		idle();
		// After recreate the main container is empty: the form is not restored, and the page still
		// has only its first item.
		assertEquals(null, controller.get().getSupportFragmentManager().findFragmentById(R.id.qnote_editor_main));
		assertEquals(1, NewPageEditorTest.pageLayout(controller.get()).getChildCount());
	}
}
