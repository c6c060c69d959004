/*
 * Builds the event form in code, with no layout file. Two Calendar fields, start and end, hold the
 * chosen values. The date and time pickers write straight into one of them and then call refresh,
 * which redraws the buttons and keeps end after start. OK hands the formatted text to the page
 * layout and gives the resulting item a calendar ID. OK and Cancel both go through close, and
 * onDestroyView clears the focused item's update flag however the form goes away.
 */
package com.zendavel.qnote.editor;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zendavel.qnote.R;
import com.zendavel.qnote.xmltransformer.CalendarParsing;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks for the start and end (or an all-day date) and a description of a calendar event, then
 * inserts it through QNoteEditorPageLayout.insertCalendar as "yyyy-MM-dd HH:mm - yyyy-MM-dd HH:mm
 * - desc", or "yyyy-MM-dd - desc" for an all-day event. When the focused item's calendar is being
 * updated, the form starts from that item's event and the item keeps its calendar ID.
 */
public class CalendarFragment extends Fragment {
	/**
	 * Matches the all-day text form: a date, a dash with any spacing around it, and the rest as
	 * the description. Because of DOTALL, that rest may span several lines. A timed text does not
	 * match, since a time rather than a dash follows its first date.
	 */
	private static final Pattern ALL_DAY = Pattern.compile("^(\\d{4}-\\d{2}-\\d{2})\\s*-\\s*(.*)$", Pattern.DOTALL);
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	private Context m_context;
	private QNoteEditorPageLayout editorPageLayout;
	private QNoteEditorEditItemLayout focusedItem;
	/**
	 * Both hold the current time until onCreateView moves them to the next whole hour.
	 */
	private Calendar start = Calendar.getInstance();
	private Calendar end = Calendar.getInstance();
	private CheckBox allDay;
	private Button startDate, startTime, endDate, endTime;
	private LinearLayout endRow;
	private EditText desc;

	/**
	 * Used when the system recreates the fragment. All fields are then null, a case onCreateView
	 * handles.
	 */
	public CalendarFragment() {
	}

	public CalendarFragment(Context context, QNoteEditorPageLayout editorPageLayout, QNoteEditorEditItemLayout focusedItem) {
		m_context = context;
		this.editorPageLayout = editorPageLayout;
		this.focusedItem = focusedItem;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (editorPageLayout == null) {
			// rebuilt by the system without its editor, so the form cannot be used
			getFragmentManager().beginTransaction().remove(this).commit();
			return null;
		}
		ScrollView root = new ScrollView(m_context);
		root.setBackgroundColor(Color.WHITE);
		// Being clickable makes the form absorb touches, so they do not reach the editor beneath
		// it.
		root.setClickable(true);
		LinearLayout layout = new LinearLayout(m_context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(30, 30, 30, 30);
		root.addView(layout);

		allDay = new CheckBox(m_context);
		allDay.setText(R.string.calendar_all_day);
		layout.addView(allDay);
		layout.addView(label(R.string.calendar_start));
		startDate = new Button(m_context);
		startTime = new Button(m_context);
		layout.addView(row(startDate, startTime));
		endRow = new LinearLayout(m_context);
		endRow.setOrientation(LinearLayout.VERTICAL);
		endRow.addView(label(R.string.calendar_end));
		endDate = new Button(m_context);
		endTime = new Button(m_context);
		endRow.addView(row(endDate, endTime));
		layout.addView(endRow);
		desc = new EditText(m_context);
		desc.setHint(R.string.calendar_desc);
		layout.addView(desc);
		Button cancel = new Button(m_context);
		cancel.setText(R.string.cancel);
		Button ok = new Button(m_context);
		ok.setText(R.string.str_ok);
		layout.addView(row(cancel, ok));

		// The default start is the next whole hour, with end one hour later. For example, at 14:37
		// the minutes are set to 0, giving 14:00, and one hour is added to reach 15:00, so end is
		// 16:00. Seconds are left as they were, but no format shows them.
		start.set(Calendar.MINUTE, 0);
		start.add(Calendar.HOUR_OF_DAY, 1);
		end.setTimeInMillis(start.getTimeInMillis());
		end.add(Calendar.HOUR_OF_DAY, 1);
		// The prefill runs before any listener is attached, so its setChecked call redraws nothing
		// yet. The refresh call at the end applies everything.
		if (focusedItem != null && focusedItem.getIsUpdateCalendar()) {
			prefill(focusedItem.getCalendarContent().toString().trim());
		}

		allDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				refresh();
			}
		});
		startDate.setOnClickListener(pickDate(start));
		startTime.setOnClickListener(pickTime(start));
		endDate.setOnClickListener(pickDate(end));
		endTime.setOnClickListener(pickTime(end));
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		});
		refresh();
		return root;
	}

	@Override
	public void onDestroyView() {
		if (focusedItem != null) {
			focusedItem.setIsUpdateCalendar(false);
		}
		super.onDestroyView();
	}

	private TextView label(int resId) {
		TextView text = new TextView(m_context);
		text.setText(resId);
		return text;
	}

	private LinearLayout row(View left, View right) {
		LinearLayout row = new LinearLayout(m_context);
		row.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		row.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		return row;
	}

	/**
	 * Only the values the text supplies are changed. An all-day text sets the start date, the
	 * check box and the description. A timed text that CalendarParsing accepts sets start, end and
	 * the description. Anything else keeps the defaults.
	 */
	private void prefill(String text) {
		Matcher m = ALL_DAY.matcher(text);
		try {
			if (m.matches()) {
				// The parsed date is midnight, so the start time becomes 00:00. End is left alone,
				// and refresh moves it to 01:00 only if it now falls before start.
				start.setTime(dateFormat.parse(m.group(1)));
				allDay.setChecked(true);
				desc.setText(m.group(2).trim());
				return;
			}
			CalendarParsing parsing = new CalendarParsing(text);
			if (parsing.isValid()) {
				start.setTimeInMillis(parsing.getStartTime());
				end.setTimeInMillis(parsing.getEndTime());
				desc.setText(parsing.getEvent());
			}
		} catch (Exception e) {
			// unreadable text keeps the defaults
		}
	}

	private void refresh() {
		// End may equal start, but if it is earlier it becomes start plus one hour. For example,
		// with start at 15:00, choosing 14:00 as the end gives 16:00.
		if (end.before(start)) {
			end.setTimeInMillis(start.getTimeInMillis());
			end.add(Calendar.HOUR_OF_DAY, 1);
		}
		startDate.setText(dateFormat.format(start.getTime()));
		startTime.setText(timeFormat.format(start.getTime()));
		endDate.setText(dateFormat.format(end.getTime()));
		endTime.setText(timeFormat.format(end.getTime()));
		startTime.setVisibility(allDay.isChecked() ? View.GONE : View.VISIBLE);
		endRow.setVisibility(allDay.isChecked() ? View.GONE : View.VISIBLE);
	}

	private View.OnClickListener pickDate(final Calendar cal) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DatePickerDialog(m_context, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						// Hour and minute are kept, and the picker's month is zero-based, just
						// like Calendar.MONTH.
						cal.set(year, month, day);
						refresh();
					}
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
			}
		};
	}

	private View.OnClickListener pickTime(final Calendar cal) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new TimePickerDialog(m_context, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						// The picker opens in 24-hour mode, which matches the HH:mm format shown
						// on the buttons.
						cal.set(Calendar.HOUR_OF_DAY, hour);
						cal.set(Calendar.MINUTE, minute);
						refresh();
					}
				}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
			}
		};
	}

	/**
	 * A blank non-image item becomes the calendar item; otherwise insertCalendar puts a new item
	 * after it, or in its place when updating.
	 */
	private void confirm() {
		SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String text;
		// An all-day event uses only the start date, and its start time and end are dropped.
		if (allDay.isChecked()) {
			text = dateFormat.format(start.getTime()) + " - " + desc.getText().toString().trim();
		} else {
			text = full.format(start.getTime()) + " - " + full.format(end.getTime()) + " - " + desc.getText().toString().trim();
		}
		// With no focused item, the last item on the page is used as the target.
		QNoteEditorEditItemLayout target = focusedItem != null ? focusedItem : editorPageLayout.getLastChild();
		if (target != null) {
			boolean isUpdate = target.getIsUpdateCalendar();
			// The update flag and the ID are read before insertCalendar runs, so they reflect the
			// target as it was when OK was pressed.
			String calendarID = isUpdate ? target.getCalendarID() : null;
			boolean blank = target.getTextContent().toString().trim().equals("") && target.getEditItemType() != 4;
			// The target's index is taken before the insert, so the calendar item can be found
			// afterwards at that same index when updating, or at the next index otherwise.
			int idx = editorPageLayout.indexOfChild(target);
			editorPageLayout.insertCalendar(new SpannableStringBuilder(text), target, isUpdate);
			QNoteEditorEditItemLayout calendarItem = blank ? target
					: (QNoteEditorEditItemLayout) editorPageLayout.getChildAt(isUpdate ? idx : idx + 1);
			if (calendarItem != null) {
				// An updated event keeps its earlier ID, and a new one gets a random UUID.
				calendarItem.setCalendarID(calendarID != null ? calendarID : UUID.randomUUID().toString());
			}
			target.setIsUpdateCalendar(false);
		}
		close();
	}

	/**
	 * The keyboard is hidden through the description's window token before the fragment is
	 * removed, and the removal leads on to onDestroyView.
	 */
	private void close() {
		InputMethodManager imm = (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(desc.getWindowToken(), 0);
		getFragmentManager().beginTransaction().remove(this).commit();
	}
}
