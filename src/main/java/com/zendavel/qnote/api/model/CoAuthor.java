/*
 * Pairs a user name with that user's share permission in a notebook's shared-user list.
 */
package com.zendavel.qnote.api.model;

public class CoAuthor {

	/**
	 * 共用清單 users 內的共用權限，10000(唯讀)或 10001(編輯)。
	 */
	private int share_type;

	/**
	 * 共用清單 users 內的使用者名稱。
	 */
	private String user_name;

	/**
	 * The permission is a primitive int, so an unset value reads as 0 rather than null.
	 */
	public int getShareType() {
		return share_type;
	}

	public void setShareType(int share_type) {
		this.share_type = share_type;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

}
