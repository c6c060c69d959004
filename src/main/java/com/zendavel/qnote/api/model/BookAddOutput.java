/*
 * Holds the reply to adding a book: the ids and names of the book and of its note and page. Every
 * field is boxed, so it stays null until a parser sets it, and nothing checks an id against its
 * name.
 */
package com.zendavel.qnote.api.model;

/**
 * Ids and names the server gives a new book, with its default note and page when it makes them.
 */
public class BookAddOutput {

	/**
	 * Boxed, so an unset id reads as null rather than 0.
	 */
	private Integer book_id;
	private String book_name;
	private Integer note_id;
	private String note_name;
	private Integer page_id;
	private String page_name;

	public Integer getBook_id() {
		return book_id;
	}

	public void setBook_id(Integer book_id) {
		this.book_id = book_id;
	}

	public String getBook_name() {
		return book_name;
	}

	public void setBook_name(String book_name) {
		this.book_name = book_name;
	}

	public Integer getNote_id() {
		return note_id;
	}

	public void setNote_id(Integer note_id) {
		this.note_id = note_id;
	}

	public String getNote_name() {
		return note_name;
	}

	public void setNote_name(String note_name) {
		this.note_name = note_name;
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

	public void setPage_name(String page_name) {
		this.page_name = page_name;
	}
}
