/*
 * Holds one event found by a calendar query: where it sits, its span, text, color and id. Every
 * field is boxed, so it reads null until set, and nothing checks end_time against start_time.
 */
package com.zendavel.qnote.api.model;

/**
 * One calendar event found by a query; times are milliseconds since 1970.
 */
public class CalendarQueryOutput {

	private Integer book_id;
	private Integer note_id;
	private Integer page_id;
	/**
	 * Long is needed because a millisecond count passes Integer.MAX_VALUE (2147483647) in about 25
	 * days.
	 */
	private Long start_time;
	private Long end_time;
	private String description;
	private String color;
	/**
	 * calendar_id is a string, unlike the numeric book, note and page ids.
	 */
	private String calendar_id;
	private Boolean all_day;

	public Integer getBook_id() {
		return book_id;
	}

	public void setBook_id(Integer book_id) {
		this.book_id = book_id;
	}

	public Integer getNote_id() {
		return note_id;
	}

	public void setNote_id(Integer note_id) {
		this.note_id = note_id;
	}

	public Integer getPage_id() {
		return page_id;
	}

	public void setPage_id(Integer page_id) {
		this.page_id = page_id;
	}

	public Long getStart_time() {
		return start_time;
	}

	public void setStart_time(Long start_time) {
		this.start_time = start_time;
	}

	public Long getEnd_time() {
		return end_time;
	}

	public void setEnd_time(Long end_time) {
		this.end_time = end_time;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getCalendar_id() {
		return calendar_id;
	}

	public void setCalendar_id(String calendar_id) {
		this.calendar_id = calendar_id;
	}

	public Boolean getAll_day() {
		return all_day;
	}

	public void setAll_day(Boolean all_day) {
		this.all_day = all_day;
	}
}
