/*
 * Holds the values for adding a notebook page: name, source address, tags, page type, parent note,
 * content, GPS position, sort index, a temporary ID, a memo and an encryption key. Every accessor
 * stores or returns its value unchanged, and PageEditInput extends this class with a public
 * sharing type and a version.
 */
package com.zendavel.qnote.api.model;

public class PageAddInput{

	/**
	 * 筆記頁名稱。
	 */
	private String page_name;
	
	/**
	 * 網頁擷取的網站網址。
	 */
	private String source_url;

	/**
	 * 標籤名單。
	 */
	private String[] tag_list;

	/**
	 * 筆記頁類型，10001(一般類型)、10002(網頁擷取)。
	 */
	private Integer page_type;

	/**
	 * 筆記頁所屬的筆記 ID。
	 */
	private Integer note_id;

	/**
	 * 筆記頁內容。
	 */
	private String content;

	/**
	 * GPS 位置
	 */
	private GPS gps;

	/**
	 * 筆記頁排序索引。
	 */
	private Integer sort;

	/**
	 * 暫存 ID
	 */
	private Integer temp_id;
	
	/**
	 * 備註內容。
	 */
	private String memo;

	/**
	 * 分享解密連結時需要的加密鍵
	 */
	private String encrypt_code;

	public String getPage_name() {
		return page_name;
	}

	public void setPage_name(String page_name) {
		this.page_name = page_name;
	}

	public String getSource_url() {
		return source_url;
	}

	public void setSource_url(String source_url) {
		this.source_url = source_url;
	}

	/**
	 * tag_list is a plain array held by reference, so editing the returned array changes this
	 * object.
	 */
	public String[] getTag_list() {
		return tag_list;
	}

	public void setTag_list(String[] tag_list) {
		this.tag_list = tag_list;
	}

	public Integer getPage_type() {
		return page_type;
	}

	public void setPage_type(Integer page_type) {
		this.page_type = page_type;
	}

	public Integer getNote_id() {
		return note_id;
	}

	public void setNote_id(Integer note_id) {
		this.note_id = note_id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * The position is one GPS object here, whereas PageUploadDataInput keeps latitude and
	 * longitude as two separate Double fields.
	 */
	public GPS getGps() {
		return gps;
	}

	public void setGps(GPS gps) {
		this.gps = gps;
	}

	public Integer getSort() {
		return sort;
	}

	public void setSort(Integer sort) {
		this.sort = sort;
	}

	/**
	 * temp_id is an Integer and stays null until set.
	 */
	public Integer getTemp_id() {
		return temp_id;
	}

	public void setTemp_id(Integer temp_id) {
		this.temp_id = temp_id;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getEncrypt_code() {
		return encrypt_code;
	}

	public void setEncrypt_code(String encrypt_code) {
		this.encrypt_code = encrypt_code;
	}
}
