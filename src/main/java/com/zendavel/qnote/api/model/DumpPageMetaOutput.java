/*
 * Holds the metadata of one notebook page as returned by the server: its identity, its place in a
 * book and note, timestamps, tags, the user's authority, version, sharing and encryption details.
 * Only setPage_name does more than store its argument, since it decodes HTML in the page name;
 * every other accessor reads or writes its field directly. GetPageListOutput and GetTagPageOutput
 * extend this class without adding fields.
 */
package com.zendavel.qnote.api.model;

import android.text.Html;
import android.text.TextUtils;

import java.util.List;

public class DumpPageMetaOutput {
	/**
	 * 筆記頁 ID。
	 */
	private Integer page_id;

	/**
	 * 筆記頁名稱。
	 */
	private String page_name;

	/**
	 * 創建者。
	 */
	private String creator;

	/**
	 * 筆記頁類型；10001(一般類型)、10002(網頁擷取)、10003(拍照)。
	 */
	private int page_type;

	/**
	 * 網頁擷取的網站網址。
	 */
	private String source_url;

	/**
	 * 封面圖檔位址，JPEG 圖像檔名(如：xxx.jpg)。
	 */
	private String cover_url;

	/**
	 * 筆記頁的創建時間，距 1970/01/01 0時之毫秒數。
	 */
	private Long create_time;

	/**
	 * 筆記頁的更新時間，距 1970/01/01 0時之毫秒數。
	 */
	private Long update_time;

	/**
	 * 筆記頁所屬之筆記本 ID。
	 */
	private Integer book_id;

	/**
	 * 筆記頁所屬之筆記 ID。
	 */
	private Integer note_id;

	/**
	 * 筆記頁排序索引。
	 */
	private Integer sort;

	/**
	 * 標籤名單。
	 */
	private List<GetPageListTagOutput> tag_list;

	/**
	 * 使用者在筆記本的權限，10001(Owner)、10002(Admin)、10003(Read&Write)、10004(Read only)。
	 */
	private Integer authority;

	/**
	 * 筆記頁的版本號。
	 */
	private Integer ver;

	/**
	 * 記事狀態。
	 */
	private Integer enable = null;

	/**
	 * 筆記內容摘要。
	 */
	private String summary = null;

	/**
	 * APP 類型。10005(BlackBerry)、10006(Android)、10007(iOS)、10008(WebClient)。
	 */
	private Integer app_type;

	/**
	 * 公開分享的網址。
	 */
	private String public_link;

	/**
	 * 公開分享的通行碼。
	 */
	private String pass_code;

	/**
	 * 加密方式，0(未加密)、1(secret)、2(加密)。
	 */
	private Integer encrypt;

	/**
	 * 分享解密連結時需要的加密鍵
	 */
	private String encrypt_code;

	public Integer getPage_id() {
		return page_id;
	}

	public void setPage_id(Integer page_id) {
		this.page_id = page_id;
	}

	/**
	 * Returns the decoded form stored by setPage_name, not the raw server string, so the original
	 * entities cannot be recovered from here.
	 */
	public String getPage_name() {
		return page_name;
	}

	/**
	 * Non-empty names are passed through Html.fromHtml, so entities become plain text, e.g. "A
	 * &amp; B" is stored as "A & B". Null or empty names skip that call and are kept as given.
	 */
	public void setPage_name(String page_name) {
		if (!TextUtils.isEmpty(page_name)) {
			// toString keeps only the text of the Spanned result, so markup tags are dropped as
			// well, e.g. "<b>Q1</b>" is stored as "Q1".
			this.page_name = Html.fromHtml(page_name).toString();
		} else {
			this.page_name = page_name;
		}
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	/**
	 * page_type is a primitive int, so an unset value reads as 0 rather than null, unlike the
	 * Integer fields beside it.
	 */
	public int getPage_type() {
		return page_type;
	}

	public void setPage_type(int page_type) {
		this.page_type = page_type;
	}

	public String getSource_url() {
		return source_url;
	}

	public void setSource_url(String source_url) {
		this.source_url = source_url;
	}

	public String getCover_url() {
		return cover_url;
	}

	public void setCover_url(String cover_url) {
		this.cover_url = cover_url;
	}

	/**
	 * Both timestamps are millisecond counts from the epoch held as Long, so a missing value stays
	 * null and must be checked before unboxing or passing to new java.util.Date(long).
	 */
	public Long getCreate_time() {
		return create_time;
	}

	public void setCreate_time(Long create_time) {
		this.create_time = create_time;
	}

	public Long getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(Long updage_time) {
		this.update_time = updage_time;
	}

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

	public Integer getSort() {
		return sort;
	}

	public void setSort(Integer sort) {
		this.sort = sort;
	}

	/**
	 * Returns the held list itself, so changes made through it are seen by this object; it is null
	 * until setTag_list is called.
	 */
	public List<GetPageListTagOutput> getTag_list() {
		return tag_list;
	}

	public void setTag_list(List<GetPageListTagOutput> tag_list) {
		this.tag_list = tag_list;
	}

	public Integer getAuthority() {
		return authority;
	}

	public void setAuthority(Integer authority) {
		this.authority = authority;
	}

	public Integer getVer() {
		return ver;
	}

	public void setVer(Integer ver) {
		this.ver = ver;
	}

	/**
	 * enable and summary are explicitly initialised to null, so until set they read as null like
	 * the other wrapper fields.
	 */
	public Integer getEnable() {
		return enable;
	}

	public void setEnable(Integer enable) {
		this.enable = enable;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public Integer getApp_type() {
		return app_type;
	}

	public void setApp_type(Integer app_type) {
		this.app_type = app_type;
	}

	public String getPublic_link() {
		return public_link;
	}

	public void setPublic_link(String public_link) {
		this.public_link = public_link;
	}

	public String getPass_code() {
		return pass_code;
	}

	public void setPass_code(String pass_code) {
		this.pass_code = pass_code;
	}

	/**
	 * encrypt holds the mode and encrypt_code the key for sharing a decrypt link; they are set by
	 * separate setters and nothing here keeps the two consistent.
	 */
	public Integer getEncrypt() {
		return encrypt;
	}

	public void setEncrypt(Integer encrypt) {
		this.encrypt = encrypt;
	}

	public String getEncrypt_code() {
		return encrypt_code;
	}

	public void setEncryptCode(String encrypt_code) {
		this.encrypt_code = encrypt_code;
	}
}
