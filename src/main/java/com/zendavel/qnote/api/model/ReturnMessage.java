package com.zendavel.qnote.api.model;

/**
 * Result of one API call: the server status (0 = OK, -1 = empty or bad reply, -2 = no
 * connection), its message, the page version when the server sent one, and the parsed data.
 */
public class ReturnMessage<T> {

	private Integer status;
	private String message;
	private Integer ver;
	private T data;

	public ReturnMessage() {
	}

	public ReturnMessage(int status, String message) {
		this.status = status;
		this.message = message;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Integer getVer() {
		return ver;
	}

	public void setVer(int ver) {
		this.ver = ver;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}
