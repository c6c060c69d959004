/*
 * Lists one month's events from the local schedule table, with buttons to move between months and
 * a dialog to add or edit an event. curMonth holds the shown month. showMonth sets the title,
 * reloads the list and queues a server fetch for that month. A content observer on the schedule
 * and page tables reloads the list when either changes, and onResume reloads it too.
 * syncStatusChanged mirrors the sync service's state in the header. The event dialog checks the
 * input and hands the result to CalendarUtility.
 */
package com.zendavel.qnote.qcalendar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.QSlidingFragmentActivity;
import com.zendavel.qnote.R;
import com.zendavel.qnote.slidemenu.SlideMenuView;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.sync.SyncParameter;
import com.zendavel.qnote.syncservice.Connectivity;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.utility.Parameter;
import com.zendavel.qnote.utility.ReloginUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * Calendar screen opened from the slide menu. It lists the events of one month from the schedule
 * table. New events go to the default calendar page through CalendarUtility.addCalendar, and a
 * tapped event is changed through CalendarUtility.editCalendar.
 */
public class QCalendarActivity extends QSlidingFragmentActivity {
	
	private Context m_context = this;
	private GlobalSettingsApplication loginInfo = null;
	
	private SlideMenuView slideMenuView = null;
	private View slideMenuLayout = null;
	
	private LinearLayout slide_btn = null;
	private ImageButton addEventBtn = null;
	private ImageButton prevMonthBtn = null;
	private ImageButton nextMonthBtn = null;
	private TextView monthText = null;
	private ListView eventListView = null;
	private TextView noEventText = null;
	private ImageView uploadImg = null;
	private ImageButton networkAbnormalImg = null;
	private ProgressBar progress = null;
	private TextView calendarSyncText = null;
	
	/**
	 * First day of the shown month, 00:00 local time.
	 */
	private Calendar curMonth = null;
	/**
	 * The adapter's backing list. refreshEventList replaces its contents in place, so the adapter
	 * keeps the same list object.
	 */
	private ArrayList<HashMap<String, String>> eventList = new ArrayList<HashMap<String, String>>();
	private SimpleAdapter eventAdapter = null;
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private CalendarObserver calendarObserver = null;
	
	/**
	 * Adding an event notifies the schedule table; editing one notifies only the page table. Both
	 * reload the month.
	 */
	private class CalendarObserver extends ContentObserver {
		public CalendarObserver() {
			// The Handler is built in onCreate on the main thread, so onChange runs there and may
			// update views.
			super(new Handler());
		}
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			refreshEventList();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qcalendar_activity);
		
		loginInfo = (GlobalSettingsApplication) getApplication();
		
		setView();
		
		// Truncated to the first of the current month at midnight: 15th at 14:30 becomes the 1st
		// at 00:00:00.000.
		curMonth = Calendar.getInstance();
		curMonth.set(Calendar.DAY_OF_MONTH, 1);
		curMonth.set(Calendar.HOUR_OF_DAY, 0);
		curMonth.set(Calendar.MINUTE, 0);
		curMonth.set(Calendar.SECOND, 0);
		curMonth.set(Calendar.MILLISECOND, 0);
		
		// refreshEventList builds the Date and Time keys; each row must already carry Description.
		eventAdapter = new SimpleAdapter(m_context, eventList, R.layout.qcalendar_event_item,
				new String[] {"Date", "Time", "Description"},
				new int[] {R.id.calendar_event_date, R.id.calendar_event_time, R.id.calendar_event_desc});
		eventListView.setAdapter(eventAdapter);
		
		calendarObserver = new CalendarObserver();
		// Notifies for descendants too, so changes to any URI under these tables also reload the
		// list.
		getContentResolver().registerContentObserver(QNoteProvider.uriSchedule, true, calendarObserver);
		getContentResolver().registerContentObserver(QNoteProvider.uriPageTable, true, calendarObserver);
		
		slideMenuView = new SlideMenuView(this);
		slideMenuLayout = slideMenuView.getView();
		setBehindContentView(slideMenuLayout);
		
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		// The menu opens only through slide_btn.
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		
		setListener();
		
		// Runs after the adapter exists, because refreshEventList returns early while eventAdapter
		// is null.
		showMonth();
	}
	
	@Override
	protected void onDestroy() {
		if (calendarObserver != null)
			getContentResolver().unregisterContentObserver(calendarObserver);
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (slideMenuView != null) {
			slideMenuView.cleanRecentView();
			// Paired with the registerSyncReceiver in onResume.
			slideMenuView.unregisterSyncReceiver();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (slideMenuView != null) {
			slideMenuView.registerSyncReceiver();
			slideMenuView.handleDefaultSettings();
			slideMenuView.setLanguage();
		}
		// Reloads on every resume, on top of the observer.
		refreshEventList();
	}
	
	@Override
	public void syncStatusChanged() {
		super.syncStatusChanged();
		
		// Everything is hidden first, then at most one group is shown. The upload animation wins
		// over the syncing or relogin progress, which wins over the offline warning.
		AnimationDrawable animation = (AnimationDrawable) uploadImg.getBackground();
		animation.stop();
		uploadImg.setVisibility(View.GONE);
		networkAbnormalImg.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);
		calendarSyncText.setVisibility(View.GONE);
		
		if (SyncService2.isUpload()) {
			uploadImg.setVisibility(View.VISIBLE);
			if (!animation.isRunning()) {
				animation.start();
			}
			// The status text is shown with its line breaks removed.
			calendarSyncText.setText(SyncService2.getSyncStatus().replace("\n", ""));
			calendarSyncText.setVisibility(View.VISIBLE);
		}
		else if (SyncService2.isSyncing() || SyncService2.isRelogin()) {
			progress.setVisibility(View.VISIBLE);
			calendarSyncText.setText(SyncService2.getSyncStatus().replace("\n", ""));
			calendarSyncText.setVisibility(View.VISIBLE);
		}
		else if (!(Connectivity.isConnected(m_context) && SyncService2.isNetworkAvailable())) {
			networkAbnormalImg.setVisibility(View.VISIBLE);
		}
	}
	
	private void setView() {
		slide_btn = (LinearLayout) findViewById(R.id.calendar_slide_btn);
		addEventBtn = (ImageButton) findViewById(R.id.calendar_add_btn);
		prevMonthBtn = (ImageButton) findViewById(R.id.calendar_prev_month);
		nextMonthBtn = (ImageButton) findViewById(R.id.calendar_next_month);
		monthText = (TextView) findViewById(R.id.calendar_month_text);
		eventListView = (ListView) findViewById(R.id.calendar_event_list);
		noEventText = (TextView) findViewById(R.id.calendar_no_event);
		uploadImg = (ImageView) findViewById(R.id.calendar_upload);
		// The background is an animation, which syncStatusChanged casts to AnimationDrawable.
		uploadImg.setBackgroundResource(R.anim.upload);
		networkAbnormalImg = (ImageButton) findViewById(R.id.calendar_network_abnormal);
		progress = (ProgressBar) findViewById(R.id.calendar_progress);
		calendarSyncText = (TextView) findViewById(R.id.calendar_sync_text);
	}
	
	private void setListener() {
		slide_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
		
		networkAbnormalImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReloginUtility.tryRelogin(m_context);
			}
		});
		
		prevMonthBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Calendar.add rolls the year: one month back from January gives December of the
				// year before. The day stays at 1.
				curMonth.add(Calendar.MONTH, -1);
				showMonth();
			}
		});
		
		nextMonthBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				curMonth.add(Calendar.MONTH, 1);
				showMonth();
			}
		});
		
		addEventBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// New events always go to the default calendar page, so one must exist.
				if (DBUtilityAP.getDefaultCalendarClientPageID(m_context, loginInfo.getSettingID()) > 0) {
					// Passing null means add mode; cpid -1 is not used in that mode.
					showEventDialog(null, -1);
				} else {
					Toast.makeText(m_context, R.string.qcalendar_no_default_page, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, String> event = eventList.get(position);
				// The event is reloaded by calendar_id, so the dialog shows the stored fields. If
				// the row is gone, nothing opens.
				Cursor cur = DBUtilityAP.queryCalendarByCalID(m_context, event.get("calendar_id"));
				if (cur.getCount() > 0) {
					Parameter.CalendarTag tag = new Parameter.CalendarTag();
					tag.calID = event.get("calendar_id");
					tag.event = DBUtilityAP.getFieldText(cur, "descript");
					// Start and end are stored as millisecond strings.
					tag.startTime = Long.parseLong(DBUtilityAP.getFieldText(cur, "starttime"));
					tag.endTime = Long.parseLong(DBUtilityAP.getFieldText(cur, "endtime"));
					tag.allDay = DBUtilityAP.getFieldID(cur, "c_all_day") > 0;
					// PageId is the page holding the event, passed on as cpid for the edit.
					showEventDialog(tag, Integer.parseInt(event.get("PageId")));
				}
				// Closed whether or not a row was found.
				cur.close();
			}
		});
	}
	
	/**
	 * Shows the month's title and events, and asks the sync service for that month's events
	 * from the server (year and 1-based month).
	 */
	private void showMonth() {
		// Title is the four-digit year and two-digit month.
		monthText.setText(new SimpleDateFormat("yyyy/MM").format(curMonth.getTime()));
		refreshEventList();
		// Calendar.MONTH counts from 0, so 1 is added: the third month has MONTH 2 and sends 3.
		QNoteSyncMachine2.addSyncAction(m_context, "-1", "-1", SyncParameter.SYNC_ACTION_GET_CALENDAR_BY_MONTH,
				curMonth.get(Calendar.YEAR), curMonth.get(Calendar.MONTH) + 1);
	}
	
	/**
	 * Reloads the events touching the shown month, ordered by start.
	 */
	private void refreshEventList() {
		if (curMonth == null || eventAdapter == null)
			return;
		// The range runs from the first of this month up to the first of the next, so it covers
		// the whole month. December rolls into January of the next year.
		Calendar end = (Calendar) curMonth.clone();
		end.add(Calendar.MONTH, 1);
		
		ArrayList<HashMap<String, String>> list = DBUtilityAP.getScheduleInfoData(curMonth.getTimeInMillis(),
				end.getTimeInMillis(), m_context, loginInfo.getSettingID());
		for (int i = 0; i < list.size(); i++) {
			HashMap<String, String> map = list.get(i);
			String date = map.get("StartDate");
			// A multi-day event shows "start - end"; a single-day event shows only its date.
			if (!date.equals(map.get("EndDate")))
				date += " - " + map.get("EndDate");
			map.put("Date", date);
			map.put("Time", map.get("StartTime") + " - " + map.get("EndTime"));
		}
		Collections.sort(list, new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
				// Order comes from comparing the StartDate text followed by the StartTime text as
				// strings, not from parsed times.
				return (lhs.get("StartDate") + lhs.get("StartTime")).compareTo(rhs.get("StartDate") + rhs.get("StartTime"));
			}
		});
		
		eventList.clear();
		eventList.addAll(list);
		eventAdapter.notifyDataSetChanged();
		// The empty-month text appears only when no event matched.
		noEventText.setVisibility(eventList.size() == 0 ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Add dialog when tag is null (starting on the shown month, or today within the current
	 * month), edit dialog otherwise; cpid is the page holding the edited event. An all-day event
	 * keeps only the dates. Blank text or an end before the start saves nothing.
	 */
	private void showEventDialog(final Parameter.CalendarTag tag, final int cpid) {
		View dialogLayout = LayoutInflater.from(m_context).inflate(R.layout.qcalendar_event_dialog, null);
		final EditText descText = (EditText) dialogLayout.findViewById(R.id.calendar_event_edit_desc);
		final CheckBox allDayBox = (CheckBox) dialogLayout.findViewById(R.id.calendar_event_all_day);
		final DatePicker startDate = (DatePicker) dialogLayout.findViewById(R.id.calendar_event_start_date);
		final TimePicker startTime = (TimePicker) dialogLayout.findViewById(R.id.calendar_event_start_time);
		final DatePicker endDate = (DatePicker) dialogLayout.findViewById(R.id.calendar_event_end_date);
		final TimePicker endTime = (TimePicker) dialogLayout.findViewById(R.id.calendar_event_end_time);
		startTime.setIs24HourView(true);
		endTime.setIs24HourView(true);
		
		Calendar start = Calendar.getInstance();
		Calendar finish = Calendar.getInstance();
		if (tag != null) {
			descText.setText(tag.event);
			allDayBox.setChecked(tag.allDay);
			start.setTimeInMillis(tag.startTime);
			finish.setTimeInMillis(tag.endTime);
		} else {
			// Add mode. When today lies outside the shown month, the start is the 1st at 09:00;
			// otherwise it is today at the current hour. For example, at 14:37 in the current
			// month the start is 14:00 and the end 15:00.
			if (start.get(Calendar.YEAR) != curMonth.get(Calendar.YEAR)
					|| start.get(Calendar.MONTH) != curMonth.get(Calendar.MONTH)) {
				start.setTimeInMillis(curMonth.getTimeInMillis());
				start.set(Calendar.HOUR_OF_DAY, 9);
			}
			start.set(Calendar.MINUTE, 0);
			finish.setTimeInMillis(start.getTimeInMillis());
			// Starting at 23:00 puts the end at 00:00 the next day, which endDate then shows.
			finish.add(Calendar.HOUR_OF_DAY, 1);
		}
		startDate.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
		startTime.setCurrentHour(start.get(Calendar.HOUR_OF_DAY));
		startTime.setCurrentMinute(start.get(Calendar.MINUTE));
		endDate.updateDate(finish.get(Calendar.YEAR), finish.get(Calendar.MONTH), finish.get(Calendar.DAY_OF_MONTH));
		endTime.setCurrentHour(finish.get(Calendar.HOUR_OF_DAY));
		endTime.setCurrentMinute(finish.get(Calendar.MINUTE));
		// All-day events hide both time pickers, both at open and when the box is toggled.
		startTime.setVisibility(allDayBox.isChecked() ? View.GONE : View.VISIBLE);
		endTime.setVisibility(allDayBox.isChecked() ? View.GONE : View.VISIBLE);
		allDayBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				startTime.setVisibility(isChecked ? View.GONE : View.VISIBLE);
				endTime.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			}
		});
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
		dialog.setTitle(getResources().getString(tag == null ? R.string.qcalendar_add_event : R.string.qcalendar_edit_event));
		dialog.setView(dialogLayout);
		dialog.setPositiveButton(getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Trimmed; blank text closes the dialog without saving and without a message.
				String desc = descText.getText().toString().trim();
				if (desc.equals(""))
					return;
				
				boolean allDay = allDayBox.isChecked();
				Calendar s = Calendar.getInstance();
				// clear() zeroes every field, so seconds and milliseconds are 0, and an all-day
				// event sits at midnight.
				s.clear();
				Calendar e = Calendar.getInstance();
				e.clear();
				if (allDay) {
					s.set(startDate.getYear(), startDate.getMonth(), startDate.getDayOfMonth());
					e.set(endDate.getYear(), endDate.getMonth(), endDate.getDayOfMonth());
				} else {
					s.set(startDate.getYear(), startDate.getMonth(), startDate.getDayOfMonth(),
							startTime.getCurrentHour(), startTime.getCurrentMinute());
					e.set(endDate.getYear(), endDate.getMonth(), endDate.getDayOfMonth(),
							endTime.getCurrentHour(), endTime.getCurrentMinute());
				}
				// Only an end strictly before the start is rejected; equal times are saved. The
				// dialog still closes either way.
				if (e.before(s)) {
					Toast.makeText(m_context, R.string.qcalendar_end_before_start, Toast.LENGTH_SHORT).show();
					return;
				}
				
				Parameter.CalendarTag newTag = new Parameter.CalendarTag();
				newTag.event = desc;
				newTag.allDay = allDay;
				newTag.startTime = s.getTimeInMillis();
				newTag.endTime = e.getTimeInMillis();
				if (tag == null) {
					// A new event's id is the current time in milliseconds, as a string.
					newTag.calID = String.valueOf(new Date().getTime());
					CalendarUtility.addCalendar(m_context, newTag);
				} else {
					// An edit keeps the original calID and the page given by cpid.
					newTag.calID = tag.calID;
					CalendarUtility.editCalendar(m_context, newTag, cpid);
				}
			}
		});
		dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Canceled.
			}
		});
		dialog.show();
	}
}
