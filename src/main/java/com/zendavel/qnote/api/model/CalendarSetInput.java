/*
 * Carries the fields of an event to make or edit, stored exactly as given. Dates stay strings and
 * all_day is a Boolean, so each field can be null until set.
 */
package com.zendavel.qnote.api.model;

/**
 * An event to make or edit; a null end date is left out of the request.
 */
public class CalendarSetInput {

	/**
	 * A string id, matching calendar_id in CalendarQueryOutput.
	 */
	private String calendar_id;
	private String desc;
	private Boolean all_day;
	private String start_date;
	private String end_date;

	public String getCalendar_id() {
		return calendar_id;
	}

	public void setCalendar_id(String calendar_id) {
		this.calendar_id = calendar_id;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public Boolean getAll_day() {
		return all_day;
	}

	public void setAll_day(Boolean all_day) {
		this.all_day = all_day;
	}

	public String getStart_date() {
		return start_date;
	}

	public void setStart_date(String start_date) {
		this.start_date = start_date;
	}

	public String getEnd_date() {
		return end_date;
	}

	public void setEnd_date(String end_date) {
		this.end_date = end_date;
	}
}
