/*
 * Holds the values for editing a notebook: its new name and the list of CoAuthor entries it is
 * shared with. Each value is stored and returned as given through plain accessors.
 */
package com.zendavel.qnote.api.model;

import java.util.List;

public class BookEditInput {

	/**
	 * 筆記本名稱。
	 */
	private String book_name;

	/**
	 * 合作共享之好友名單。
	 */
	private List<CoAuthor> coauthor_list;

	public String getBook_name() {
		return book_name;
	}

	public void setBook_name(String book_name) {
		this.book_name = book_name;
	}

	public List<CoAuthor> getCoauthor_list() {
		return coauthor_list;
	}

	public void setCoauthor_list(List<CoAuthor> coauthor_list) {
		this.coauthor_list = coauthor_list;
	}
}
