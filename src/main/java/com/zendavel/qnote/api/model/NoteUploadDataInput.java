/*
 * Describes one note for an upload request and flattens it into a parameter map through getParams
 * from UploadDataInput. The type tag is fixed to "note" and has no setter. Besides the note's own
 * name, color, share type and sort index, it names its parent notebook through book_id, its note
 * type, its default page type and whether it is the default note.
 */
package com.zendavel.qnote.api.model;

import java.util.HashMap;
import java.util.Map;

public class NoteUploadDataInput implements UploadDataInput {
	
	/**
	 * Values meant for share_type, the same numbers as in BookUploadDataInput; setShare_type does
	 * not check them.
	 */
	public static final int SHARE_TYPE_PRIVATE = 20001;
	public static final int SHARE_TYPE_PUBLIC = 20002;
	public static final int SHARE_TYPE_SHARED = 20003;
	
	/**
	 * Values meant for note_type, held as static Integer objects; compare them with equals, since
	 * == on Integer objects of this size compares references.
	 */
	public static Integer NOTE_TYPE_NORMAL = 30001;
	public static Integer NOTE_TYPE_TRASH = 30002;
	public static Integer NOTE_TYPE_COLLISION = 30003;
	
	private String data_type = "note";
	private Integer server_id;
	private String note_name;
	private Integer book_id;
	private String color;
	private Integer share_type;
	private Integer note_type;
	private Integer default_page_type;
	private Integer sort;
	/**
	 * is_default is a Boolean wrapper, so it may be null, true or false, and getParams passes a
	 * null through unchanged.
	 */
	private Boolean is_default;

	public String getData_type() {
		return data_type;
	}

	public Integer getServer_id() {
		return server_id;
	}

	public void setServer_id(Integer server_id) {
		this.server_id = server_id;
	}

	public String getNote_name() {
		return note_name;
	}

	public void setNote_name(String note_name) {
		this.note_name = note_name;
	}

	public Integer getBook_id() {
		return book_id;
	}

	public void setBook_id(Integer book_id) {
		this.book_id = book_id;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public Integer getShare_type() {
		return share_type;
	}

	public void setShare_type(Integer share_type) {
		this.share_type = share_type;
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

	public Integer getSort() {
		return sort;
	}

	public void setSort(Integer sort) {
		this.sort = sort;
	}

	public Boolean getIs_default() {
		return is_default;
	}

	public void setIs_default(Boolean is_default) {
		this.is_default = is_default;
	}

	@Override
	public Map<String, Object> getParams() {
		// Every field goes into a new map under its own name, unset ones as null, e.g. a note with
		// only note_name set yields ten keys, eight of them null.
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("data_type", data_type);
		param.put("server_id", server_id);
		param.put("note_name", note_name);
		param.put("book_id", book_id);
		param.put("color", color);
		param.put("share_type", share_type);
		param.put("note_type", note_type);
		param.put("default_page_type", default_page_type);
		param.put("sort", sort);
		param.put("is_default", is_default);
		return param;
	}

}
