/*
 * A plain holder for one book of the test store, filled and read through setters and getters.
 * Apart from the local id, the fields hold server values and keep no rules of their own.
 */
package com.zendavel.qnote.api.test.model;

/**
 * A book of the in-memory test store: the server fields plus the local id the store gives it.
 */
public class TestBook {

	/**
	 * Only a setter is shown for this field, so its value is written here but never read back.
	 */
	private int local_book_id;
	private Integer book_id;
	private String book_name;
	private String color;
	private Long create_time;
	private String creator;
	/**
	 * A primitive field, unlike the boxed ones around it, so it reads false rather than null until
	 * set.
	 */
	private boolean is_default;
	private Integer sort;
	private Long update_time;

	public void setLocal_book_id(int local_book_id) {
		this.local_book_id = local_book_id;
	}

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

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public Long getCreate_time() {
		return create_time;
	}

	public void setCreate_time(Long create_time) {
		this.create_time = create_time;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public boolean isIs_default() {
		return is_default;
	}

	public void setIs_default(boolean is_default) {
		this.is_default = is_default;
	}

	public Integer getSort() {
		return sort;
	}

	public void setSort(Integer sort) {
		this.sort = sort;
	}

	public Long getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(Long update_time) {
		this.update_time = update_time;
	}
}
