/*
 * Describes one notebook for an upload request and flattens it into a parameter map through
 * getParams from the UploadDataInput interface. The type tag is fixed to "book" and has no setter,
 * so every map this class builds carries that tag next to the notebook's server ID, name, color,
 * share type and sort index.
 */
package com.zendavel.qnote.api.model;

import java.util.HashMap;
import java.util.Map;

public class BookUploadDataInput implements UploadDataInput {
	
	/**
	 * Values meant for share_type; setShare_type accepts any Integer and does not check it against
	 * them.
	 */
	public static final int SHARE_TYPE_PRIVATE = 20001;
	public static final int SHARE_TYPE_PUBLIC = 20002;
	public static final int SHARE_TYPE_SHARED = 20003;
	
	private String data_type = "book";
	private Integer server_id;
	private String book_name;
	private String color;
	private Integer share_type;
	private Integer sort;
	public String getData_type() {
		return data_type;
	}
	public Integer getServer_id() {
		return server_id;
	}
	public void setServer_id(Integer server_id) {
		this.server_id = server_id;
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
	public Integer getShare_type() {
		return share_type;
	}
	public void setShare_type(Integer share_type) {
		this.share_type = share_type;
	}
	public Integer getSort() {
		return sort;
	}
	public void setSort(Integer sort) {
		this.sort = sort;
	}
	@Override
	public Map<String, Object> getParams() {
		// A new HashMap is built on each call, so changing the returned map does not touch this
		// object. Fields never set are still put, with null values.
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("data_type", data_type);
		param.put("server_id", server_id);
		param.put("book_name", book_name);
		param.put("color", color);
		param.put("share_type", share_type);
		param.put("sort", sort);
		return param;
	}

}
