/*
 * Checks that calendar events added or edited in the app's calendar screen end up on the server.
 * serverEvents asks the server for this month's events and returns their descriptions sorted.
 * serverShows waits until that list, printed as a string, equals the expected text, then settles.
 * The test makes one event through the API before logging in, and the calendar list should show it
 * on opening. It then adds one event and edits another through the app's dialogs, checking the
 * server after each.
 */
package com.zendavel.qnote.slidemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.zendavel.qnote.qcalendar.QCalendarActivityTest.dayOfThisMonth;
import static com.zendavel.qnote.qcalendar.QCalendarActivityTest.fillDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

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

	/** "description" of every event this month on the server, sorted. */
	private List<String> serverEvents() {
		Calendar now = Calendar.getInstance();
		List<String> out = new ArrayList<String>();
		// Calendar.MONTH is zero-based, so one is added. In March it gives 2, and the server is
		// asked for month 3.
		for (CalendarQueryOutput e : new CalendarApi(host).query_by_month(serverSid, new CalendarQueryInput(),
				now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1).getData())
			out.add(e.getDescription());
		// Sorting makes the check independent of the server's order, so "Dentist" always comes
		// before "Team lunch".
		Collections.sort(out);
		return out;
	}

	private void serverShows(final String events) throws Exception {
		waitFor("the server to show " + events, new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				// The comparison is against the List's toString form, such as "[Dentist, Team
				// lunch]", so expected strings must use that bracket and comma-space format.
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
		// Only the date part of that day is kept, as yyyy-MM-dd. The times are appended as text
		// below.
		String day3 = new SimpleDateFormat("yyyy-MM-dd").format(dayOfThisMonth(3, 12).getTime());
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
		fillDialog(dialog, "Dentist", dayOfThisMonth(20, 9), dayOfThisMonth(20, 10));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The test waits for the server instead of checking once right after OK is clicked.
		serverShows("[Dentist, Team lunch]");

		clickRow(events, "Team lunch");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The edit dialog opens filled with the clicked event's description, which is checked
		// before it is overwritten.
		assertEquals("Team lunch", ((EditText) dialog.findViewById(R.id.calendar_event_edit_desc)).getText().toString());
		fillDialog(dialog, "Long lunch", dayOfThisMonth(3, 12), dayOfThisMonth(3, 15));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		serverShows("[Dentist, Long lunch]");
		// The renamed event must also show in the app's own list, not only on the server.
		assertTrue(texts(events).toString(), texts(events).contains("Long lunch"));
	}
}
