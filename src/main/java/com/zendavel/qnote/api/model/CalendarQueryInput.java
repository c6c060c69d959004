/*
 * Plain holder of a calendar query's date range and optional filters. The setters store values as
 * given, and nothing checks the date format or that start_date comes before end_date.
 */
package com.zendavel.qnote.api.model;

/**
 * Range and filters of a calendar query. A null book, note or tag means no filter.
 */
public class CalendarQueryInput {

	/**
	 * Dates are kept as strings and are never parsed here.
	 */
	private String start_date;
	private String end_date;
	private Integer book_id;
	private Integer note_id;
	private String tag_name;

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

	public String getTag_name() {
		return tag_name;
	}

	public void setTag_name(String tag_name) {
		this.tag_name = tag_name;
	}
}
