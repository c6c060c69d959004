package com.zendavel.qnote.utility;

/**
 * One row of the file browser: name, absolute path, size in bytes and modified time in ms (both
 * as text), and the file type code (5 = folder).
 */
public class FileInfoData {

	private String name;
	private String path;
	private String size;
	private String time;
	private int type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
