/*
 * Carries the IDs returned when a page is added: its notebook, note and page, each an Integer that
 * stays null if absent. PageEditOutput extends it with a version.
 */
package com.zendavel.qnote.api.model;

public class PageAddOutput {

	/**
	 * 筆記頁所屬的筆記本 ID。
	 */
	private Integer book_id;
	/**
	 * 筆記頁所屬的筆記 ID。
	 */
	private Integer note_id;

	private Integer page_id;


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

}
