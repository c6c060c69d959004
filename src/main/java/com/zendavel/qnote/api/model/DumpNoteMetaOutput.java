/*
 * A plain holder for one note's metadata, filled through setters and read through getters, with
 * GetBookListOutputNote adding a share type on top of it. Every field is a boxed type, so a field
 * the reply did not carry reads back as null rather than as zero or false.
 */
package com.zendavel.qnote.api.model;

/**
 * Note metadata as the server sends it in a dump or a note list. Times are milliseconds since 1970;
 * enable is 0 for a note removed on the server and null when the reply did not say.
 */
public class DumpNoteMetaOutput {

	/**
	 * Boxed, like all fields here, so null stays apart from a real id of zero.
	 */
	private Integer note_id;
	private String note_name;
	private String creator;
	private Integer note_type;
	private Integer default_page_type;
	/**
	 * Boxed Boolean, so there are three states: true, false, and null when never set.
	 */
	private Boolean is_default;
	/**
	 * Raw epoch milliseconds as received; nothing here converts or checks the value.
	 */
	private Long create_time;
	private Long update_time;
	private Integer page_number;
	private String color;
	private Integer book_id;
	private String book_name;
	private Integer sort;
	private Integer ver;
	/**
	 * Setting null here changes nothing, since a boxed field starts as null anyway.
	 */
	private Integer enable = null;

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

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public Integer getNote_type() {
		return note_type;
	}

	public void setNote_type(Integer note_type) {
		this.note_type = note_type;
	}

	public Integer getDefault_page_type() {
		return default_page_type;
	}

	public void setDefault_page_type(Integer default_page_type) {
		this.default_page_type = default_page_type;
	}

	public Boolean getIs_default() {
		return is_default;
	}

	public void setIs_default(Boolean is_default) {
		this.is_default = is_default;
	}

	public Long getCreate_time() {
		return create_time;
	}

	public void setCreate_time(Long create_time) {
		this.create_time = create_time;
	}

	public Long getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(Long update_time) {
		this.update_time = update_time;
	}

	public Integer getPage_number() {
		return page_number;
	}

	public void setPage_number(Integer page_number) {
		this.page_number = page_number;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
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

	public Integer getSort() {
		return sort;
	}

	public void setSort(Integer sort) {
		this.sort = sort;
	}

	public Integer getVer() {
		return ver;
	}

	public void setVer(Integer ver) {
		this.ver = ver;
	}

	public Integer getEnable() {
		return enable;
	}

	/**
	 * Takes any Integer, null included, so a caller can restore the unknown state.
	 */
	public void setEnable(Integer enable) {
		this.enable = enable;
	}
}
