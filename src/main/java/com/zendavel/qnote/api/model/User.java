package com.zendavel.qnote.api.model;

import org.apache.http.cookie.Cookie;

/**
 * The logged-in account: session id, uid, name, photo and the session cookie of the login reply.
 */
public class User {

	private String sid;
	private int uid;
	private String user_name;
	private String photo;
	private Cookie cookie;

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public Cookie getCookie() {
		return cookie;
	}

	public void setCookie(Cookie cookie) {
		this.cookie = cookie;
	}
}
