package com.zendavel.qnote.api.model;

/**
 * HTTP status and body of one request. The status is -2 when the request failed before any
 * reply, and the content then holds the error text. The content is never null.
 */
public class HttpResponseResult {

	private int status;
	private String content = "";

	public HttpResponseResult(int status, String content) {
		this.status = status;
		this.content = content != null ? content : "";
	}

	public int getStatus() {
		return status;
	}

	public String getContent() {
		return content;
	}

	@Override
	public String toString() {
		return "status: " + status + ", content: " + content;
	}
}
