/*
 * Carries the result of adding a notebook page to the calendar: the notebook, note and page IDs it
 * applied to, the calendar event ID and the page's new version number, all through plain
 * accessors.
 */
package com.zendavel.qnote.api.model;

public class CalendarSetOutput {

	/**
	 * 加入行事曆成功的筆記本 ID。
	 */
	private Integer book_id;

	/**
	 * 加入行事曆成功的筆記 ID。
	 */
	private Integer note_id;

	/**
	 * 加入行事曆成功的筆記頁 ID。
	 */
	private Integer page_id;

	/**
	 * 行事曆的事件 ID。
	 */
	private String calendar_id;

	/**
	 * 筆記頁的最新版本號。
	 */
	private Integer ver;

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

	/**
	 * The event ID is kept as a String while the other IDs are Integer, so it cannot be handled as
	 * a number like them.
	 */
	public String getCalendar_id() {
		return calendar_id;
	}

	public void setCalendar_id(String calendar_id) {
		this.calendar_id = calendar_id;
	}

	public Integer getVer() {
		return ver;
	}

	public void setVer(Integer ver) {
		this.ver = ver;
	}
}
