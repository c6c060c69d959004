/*
 * Tests the calendar screen against a logged-in fixture whose default calendar page receives
 * events. The tests cover adding an event through the dialog, editing a tapped event, month
 * navigation filtering the list, and refusing to add without a default page. Most tests build the
 * activity, act, idle the main looper, and then check the list adapter's maps, ScheduleTable rows,
 * the calendar page's HTML and queued entries. fillDialog and dayOfThisMonth are public so that
 * other tests can reuse them.
 */
package com.zendavel.qnote.qcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zendavel.qnote.R;
import com.zendavel.qnote.ScreensFixture;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.utility.Parameter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QCalendarActivityTest {

	private Context context;
	private ScreensFixture fixture;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The fixture's calendarPageCID is the page that the assertions below expect events to
		// land in.
		fixture = ScreensFixture.login(context);
		ScreensFixture.runAsyncTasksInline();
	}

	/** Fills the event dialog (also from the slide menu's calendar, CalendarJobsTest). */
	public static void fillDialog(AlertDialog dialog, String desc, Calendar start, Calendar end) {
		((EditText) dialog.findViewById(R.id.calendar_event_edit_desc)).setText(desc);
		((DatePicker) dialog.findViewById(R.id.calendar_event_start_date)).updateDate(
				start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
		// Calendar.MONTH is zero-based, as DatePicker.updateDate also expects, so the month passes
		// through unchanged.
		TimePicker startTime = (TimePicker) dialog.findViewById(R.id.calendar_event_start_time);
		startTime.setCurrentHour(start.get(Calendar.HOUR_OF_DAY));
		startTime.setCurrentMinute(start.get(Calendar.MINUTE));
		((DatePicker) dialog.findViewById(R.id.calendar_event_end_date)).updateDate(
				end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
		TimePicker endTime = (TimePicker) dialog.findViewById(R.id.calendar_event_end_time);
		endTime.setCurrentHour(end.get(Calendar.HOUR_OF_DAY));
		endTime.setCurrentMinute(end.get(Calendar.MINUTE));
	}

	public static Calendar dayOfThisMonth(int day, int hour) {
		// Keeps the current year and month, sets the day and hour, and zeroes the smaller fields.
		// For example, (15, 10) gives the 15th at 10:00:00.000, so getTimeInMillis matches what
		// the minute-precision pickers produce.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, day);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	@Test
	public void addedEventShowsInMonthAndIsStoredInScheduleAndDefaultCalendarPage() {
		QCalendarActivity activity = Robolectric.buildActivity(QCalendarActivity.class).setup().get();

		activity.findViewById(R.id.calendar_add_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Calendar start = dayOfThisMonth(15, 10);
		Calendar end = dayOfThisMonth(15, 11);
		fillDialog(dialog, "Team review", start, end);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = (ListView) activity.findViewById(R.id.calendar_event_list);
		// Each adapter item is a map with Description and Time keys, and Time reads as start and
		// end in HH:mm joined by " - ".
		assertEquals(1, list.getAdapter().getCount());
		@SuppressWarnings("unchecked")
		HashMap<String, String> shown = (HashMap<String, String>) list.getAdapter().getItem(0);
		assertEquals("Team review", shown.get("Description"));
		assertEquals("10:00 - 11:00", shown.get("Time"));

		Cursor cur = ScreensFixture.rawQuery(context, "SELECT * from ScheduleTable");
		assertEquals(1, cur.getCount());
		cur.moveToFirst();
		// The generated calendar id links the schedule row, the calendar_id attribute in the page
		// HTML, and the queued entry.
		String calID = cur.getString(cur.getColumnIndex("c_calendar_id"));
		assertEquals(fixture.calendarPageCID, cur.getInt(cur.getColumnIndex("pageid")));
		assertEquals("Team review", cur.getString(cur.getColumnIndex("descript")));
		// Exact millisecond equality holds only because dayOfThisMonth zeroed the seconds and
		// milliseconds.
		assertEquals(start.getTimeInMillis(), cur.getLong(cur.getColumnIndex("starttime")));
		assertEquals(end.getTimeInMillis(), cur.getLong(cur.getColumnIndex("endtime")));
		cur.close();

		String content = ScreensFixture.pageContent(context, fixture.calendarPageCID);
		String day = new SimpleDateFormat("yyyy-MM-dd").format(start.getTime());
		assertTrue(content, content.contains("calendar_id=\"" + calID + "\""));
		assertTrue(content, content.contains("<span class=\"qn_calendar start\">" + day + " 10:00</span>"));
		assertTrue(content, content.contains("<span class=\"qn_calendar desc\">Team review</span>"));
		// Exactly one queued entry exists for this calendar id under this code after the add.
		assertEquals(1, ScreensFixture.queued(context, 8197, calID));
	}

	@Test
	public void tappedEventIsEditedInScheduleAndItsPage() {
		QCalendarActivity activity = Robolectric.buildActivity(QCalendarActivity.class).setup().get();
		Parameter.CalendarTag tag = new Parameter.CalendarTag();
		tag.calID = "cal-1";
		tag.event = "Lunch";
		tag.startTime = dayOfThisMonth(3, 12).getTimeInMillis();
		tag.endTime = dayOfThisMonth(3, 13).getTimeInMillis();
		// Adds the event through CalendarUtility instead of the dialog, so that only the
		// tap-and-edit path goes through the UI.
		CalendarUtility.addCalendar(activity, tag);
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = (ListView) activity.findViewById(R.id.calendar_event_list);
		assertEquals(1, list.getAdapter().getCount());
		// A null view at position 0 is enough to fire the list's click listener and open the
		// dialog prefilled with "Lunch".
		list.performItemClick(null, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Lunch", ((EditText) dialog.findViewById(R.id.calendar_event_edit_desc)).getText().toString());
		fillDialog(dialog, "Long lunch", dayOfThisMonth(3, 12), dayOfThisMonth(3, 15));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		@SuppressWarnings("unchecked")
		HashMap<String, String> shown = (HashMap<String, String>) list.getAdapter().getItem(0);
		assertEquals("Long lunch", shown.get("Description"));
		assertEquals("12:00 - 15:00", shown.get("Time"));
		Cursor cur = DBUtilityAP.queryCalendarByCalID(context, "cal-1");
		assertEquals(1, cur.getCount());
		assertEquals("Long lunch", DBUtilityAP.getFieldText(cur, "descript"));
		cur.close();
		String content = ScreensFixture.pageContent(context, fixture.calendarPageCID);
		assertTrue(content, content.contains("<span class=\"qn_calendar desc\">Long lunch</span>"));
		// The old description must be gone from the page, not left beside the new one.
		assertTrue(content, !content.contains(">Lunch<"));
		// The edit is queued under a different code from the one the add test checks.
		assertEquals(1, ScreensFixture.queued(context, 8214, "cal-1"));
	}

	@Test
	public void eventShowsOnlyInItsMonth() {
		QCalendarActivity activity = Robolectric.buildActivity(QCalendarActivity.class).setup().get();
		Parameter.CalendarTag tag = new Parameter.CalendarTag();
		tag.calID = "cal-2";
		tag.event = "Audit";
		// Day 10 exists in every month, so adding one month never clamps the day. The end time is
		// one hour later, since 3600000 ms is 60 × 60 × 1000.
		Calendar next = dayOfThisMonth(10, 9);
		next.add(Calendar.MONTH, 1);
		tag.startTime = next.getTimeInMillis();
		tag.endTime = next.getTimeInMillis() + 3600000L;
		CalendarUtility.addCalendar(activity, tag);
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = (ListView) activity.findViewById(R.id.calendar_event_list);
		assertEquals(0, list.getAdapter().getCount());
		activity.findViewById(R.id.calendar_next_month).performClick();
		// Moving forward updates the yyyy/MM header and lists the event; moving back empties the
		// list again.
		assertEquals(new SimpleDateFormat("yyyy/MM").format(next.getTime()),
				((TextView) activity.findViewById(R.id.calendar_month_text)).getText().toString());
		assertEquals(1, list.getAdapter().getCount());
		activity.findViewById(R.id.calendar_prev_month).performClick();
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void addWithoutDefaultCalendarPageAddsNothing() {
		// With the fixture's calendar page deleted first, the add button must show a toast instead
		// of the event dialog.
		DBUtilityAP.deletePageByPageCID(context, fixture.calendarPageCID);
		QCalendarActivity activity = Robolectric.buildActivity(QCalendarActivity.class).setup().get();

		activity.findViewById(R.id.calendar_add_btn).performClick();

		// No dialog has been shown earlier in this test, so null means the add button opened none.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(context.getString(R.string.qcalendar_no_default_page), ShadowToast.getTextOfLatestToast());
	}
}
