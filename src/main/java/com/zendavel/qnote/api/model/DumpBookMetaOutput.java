/*
 * Holds one book's metadata as parsed from a server reply. Every field is boxed and starts null,
 * so a parser sets only what the reply carries and a reader has to allow for null. coauthor_count
 * and coAuthorList are stored apart, and nothing keeps the count equal to the list size.
 */
package com.zendavel.qnote.api.model;

import java.util.List;

/**
 * Book metadata as the server sends it in a dump or a book list. Times are milliseconds since 1970;
 * enable is 0 for a book removed on the server and null when the reply did not say.
 */
public class DumpBookMetaOutput {

	private Integer book_id;
	private String book_name;
	private String color;
	/**
	 * Long, because millisecond counts pass the int range within about 25 days.
	 */
	private Long create_time;
	private Long update_time;
	private String creator;
	private Boolean is_default;
	private Integer sort;
	private Integer authority;
	private Integer book_type;
	private Integer ver;
	private Integer coauthor_count;
	/**
	 * The setter keeps the caller's list itself without copying it, so later changes to that list
	 * show through here.
	 */
	private List<CoAuthor> coAuthorList;
	/**
	 * Kept as an Integer: a check for removal compares with 0 and must handle null first, or
	 * unboxing throws. The = null initializer is the same as Java's default.
	 */
	private Integer enable = null;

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

	public Long getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(Long update_time) {
		this.update_time = update_time;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public Boolean getIs_default() {
		return is_default;
	}

	public void setIs_default(Boolean is_default) {
		this.is_default = is_default;
	}

	public Integer getSort() {
		return sort;
	}

	public void setSort(Integer sort) {
		this.sort = sort;
	}

	public Integer getAuthority() {
		return authority;
	}

	public void setAuthority(Integer authority) {
		this.authority = authority;
	}

	public Integer getBook_type() {
		return book_type;
	}

	public void setBook_type(Integer book_type) {
		this.book_type = book_type;
	}

	public Integer getVer() {
		return ver;
	}

	public void setVer(Integer ver) {
		this.ver = ver;
	}

	public Integer getCoauthor_count() {
		return coauthor_count;
	}

	public void setCoauthor_count(Integer coauthor_count) {
		this.coauthor_count = coauthor_count;
	}

	public List<CoAuthor> getCoAuthorList() {
		return coAuthorList;
	}

	public void setCoAuthorList(List<CoAuthor> coAuthorList) {
		this.coAuthorList = coAuthorList;
	}

	public Integer getEnable() {
		return enable;
	}

	public void setEnable(Integer enable) {
		this.enable = enable;
	}
}
