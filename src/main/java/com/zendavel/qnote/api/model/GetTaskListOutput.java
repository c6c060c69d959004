/*
 * Groups the tasks found on one notebook page with that page's notebook, note and page IDs and its
 * name.
 */
package com.zendavel.qnote.api.model;

import java.util.List;

public class GetTaskListOutput {

	/**
	 * 筆記頁所屬的筆記本 ID。
	 */
	private Integer book_id;

	/**
	 * 筆記頁所屬的筆記 ID。
	 */
	private Integer note_id;

	/**
	 * 記事本筆記頁 ID。
	 */
	private Integer page_id;

	/**
	 * 筆記頁名稱。
	 */
	private String page_name;

	/**
	 * 記事內容。
	 */
	private List<TaskOutput> task_list;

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

	public String getPage_name() {
		return page_name;
	}

	/**
	 * Unlike DumpPageMetaOutput.setPage_name, this setter stores the name as given, so HTML
	 * entities in it are not decoded.
	 */
	public void setPage_name(String page_name) {
		this.page_name = page_name;
	}

	/**
	 * Returns the held list itself; it is null until setTask_list is called, so callers should
	 * check before iterating.
	 */
	public List<TaskOutput> getTask_list() {
		return task_list;
	}

	public void setTask_list(List<TaskOutput> task_list) {
		this.task_list = task_list;
	}
}
