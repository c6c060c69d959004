/*
 * Extends PageAddOutput with the page's new version number, set through setVersion_id and read
 * through getVersion.
 */
package com.zendavel.qnote.api.model;

public class PageEditOutput extends PageAddOutput {
	
	/**
	 * 筆記頁的最新版本號。
	 */
	private Integer version_id;

	public void setVersion_id(Integer page_version) {
		this.version_id = page_version;
	}

	public Integer getVersion() {
		return version_id;
	}
}
