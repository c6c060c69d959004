package com.zendavel.qnote.api.model;

/**
 * One tag of a page: id, name and the number of pages carrying it.
 */
public class GetPageListTagOutput {

	private Integer tag_id;
	private String tag_name;
	private Integer page_number;

	public Integer getTag_id() {
		return tag_id;
	}

	public void setTag_id(Integer tag_id) {
		this.tag_id = tag_id;
	}

	public String getTag_name() {
		return tag_name;
	}

	public void setTag_name(String tag_name) {
		this.tag_name = tag_name;
	}

	public Integer getPage_number() {
		return page_number;
	}

	public void setPage_number(Integer page_number) {
		this.page_number = page_number;
	}
}
