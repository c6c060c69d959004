package com.zendavel.qnote.slidemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import com.zendavel.qnote.AppStartBase;
import com.zendavel.qnote.R;
import com.zendavel.qnote.api.CalendarApi;
import com.zendavel.qnote.api.model.CalendarQueryInput;
import com.zendavel.qnote.api.model.CalendarQueryOutput;
import com.zendavel.qnote.api.model.CalendarSetInput;
import com.zendavel.qnote.bookview.BookActivity;
import com.zendavel.qnote.qcalendar.QCalendarActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The calendar from the slide menu of the app's own start: what is added or edited there reaches
 * the server.
 */
public class CalendarJobsTest extends AppStartBase {

	private static Calendar day(int day, int hour) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, day);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	private static void fill(AlertDialog dialog, String desc, Calendar start, Calendar end) {
		((EditText) dialog.findViewById(R.id.calendar_event_edit_desc)).setText(desc);
		((DatePicker) dialog.findViewById(R.id.calendar_event_start_date)).updateDate(
				start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
		TimePicker startTime = (TimePicker) dialog.findViewById(R.id.calendar_event_start_time);
		startTime.setCurrentHour(start.get(Calendar.HOUR_OF_DAY));
		startTime.setCurrentMinute(0);
		((DatePicker) dialog.findViewById(R.id.calendar_event_end_date)).updateDate(
				end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
		TimePicker endTime = (TimePicker) dialog.findViewById(R.id.calendar_event_end_time);
		endTime.setCurrentHour(end.get(Calendar.HOUR_OF_DAY));
		endTime.setCurrentMinute(0);
	}

	/** "description" of every event this month on the server, sorted. */
	private List<String> serverEvents() {
		Calendar now = Calendar.getInstance();
		List<String> out = new ArrayList<String>();
		for (CalendarQueryOutput e : new CalendarApi(host).query_by_month(serverSid, new CalendarQueryInput(),
				now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1).getData())
			out.add(e.getDescription());
		Collections.sort(out);
		return out;
	}

	private void serverShows(final String events) throws Exception {
		waitFor("the server to show " + events, new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return events.equals(serverEvents().toString());
			}
		});
		settle();
	}

	@Test
	public void eventsAddedAndEditedOnTheCalendarReachTheServer() throws Exception {
		CalendarSetInput event = new CalendarSetInput();
		event.setDesc("Team lunch");
		event.setAll_day(false);
		String day3 = new SimpleDateFormat("yyyy-MM-dd").format(day(3, 12).getTime());
		event.setStart_date(day3 + " 12:00");
		event.setEnd_date(day3 + " 13:00");
		new CalendarApi(host).mk(serverSid, event);
		BookActivity books = loginFromStart();
		books.findViewById(R.id.calendar).performClick();
		Activity calendar = follow(books);
		assertEquals(QCalendarActivity.class, calendar.getClass());
		ListView events = (ListView) calendar.findViewById(R.id.calendar_event_list);
		assertTrue(texts(events).toString(), texts(events).contains("Team lunch"));

		calendar.findViewById(R.id.calendar_add_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		fill(dialog, "Dentist", day(20, 9), day(20, 10));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		serverShows("[Dentist, Team lunch]");

		clickRow(events, "Team lunch");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Team lunch", ((EditText) dialog.findViewById(R.id.calendar_event_edit_desc)).getText().toString());
		fill(dialog, "Long lunch", day(3, 12), day(3, 15));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		serverShows("[Dentist, Long lunch]");
		assertTrue(texts(events).toString(), texts(events).contains("Long lunch"));
	}
}
