package com.zendavel.qnote.api.model;

/**
 * One tag of the tag list with the uid of its owner.
 */
public class GetTagListOutput {

	private Integer tag_id;
	private String tag_name;
	private Integer tag_user_id;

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

	public Integer getTag_user_id() {
		return tag_user_id;
	}

	public void setTag_user_id(Integer tag_user_id) {
		this.tag_user_id = tag_user_id;
	}
}
