/*
 * Carries the result of creating a note: the new note ID and the ID of the page created as its
 * default page, both through plain accessors.
 */
package com.zendavel.qnote.api.model;

public class NoteAddOutput {
	/**
	 * 筆記 ID。
	 */
	private Integer note_id;

	/**
	 * 預設筆記頁 ID。
	 */
	private Integer page_id;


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
