/*
 * Extends the page values of PageAddInput with the public sharing type and the page's latest
 * version number, both Integer and null until set.
 */
package com.zendavel.qnote.api.model;

public class PageEditInput extends PageAddInput {

	/**
	 * 分享類型，10000(Disable)、10001(Enable)。
	 */
	private Integer public_type;

	/**
	 * 筆記頁的最新版本號。
	 */
	private Integer ver;

	public Integer getPublic_type() {
		return public_type;
	}

	public void setPublic_type(Integer public_type) {
		this.public_type = public_type;
	}

	public Integer getVer() {
		return ver;
	}

	public void setVer(Integer ver) {
		this.ver = ver;
	}
}
