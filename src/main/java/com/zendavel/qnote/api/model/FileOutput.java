/*
 * Holds the metadata of one attached file: its ID, name, extension, size in KB, time and MIME
 * type, each behind plain accessors. AttachFileOutput extends it with a download address.
 */
package com.zendavel.qnote.api.model;

public class FileOutput {

	/**
	 * 附加檔案的唯一 ID。
	 */
	private String file_id;

	/**
	 * 附加檔名。
	 */
	private String file_name;

	/**
	 * 附加檔案的副檔名，如：txt、pdf。
	 */
	private String ext;

	/**
	 * 附加檔案的檔案大小，單位為 KB。
	 */
	private Integer file_size;

	/**
	 * 附加檔案時間，UNIX timestamp。
	 */
	private long file_time;

	/**
	 * 附加檔案 MIME 類型。
	 */
	private String mime;

	public String getFile_id() {
		return file_id;
	}

	public void setFile_id(String file_id) {
		this.file_id = file_id;
	}

	public String getFile_name() {
		return file_name;
	}

	public void setFile_name(String file_name) {
		this.file_name = file_name;
	}

	public String getExt() {
		return ext;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	public Integer getFile_size() {
		return file_size;
	}

	public void setFile_size(Integer file_size) {
		this.file_size = file_size;
	}

	/**
	 * file_time is a primitive long holding a UNIX timestamp, so an unset value reads as 0,
	 * whereas file_size is an Integer and can be null.
	 */
	public long getFile_time() {
		return file_time;
	}

	public void setFile_time(long file_time) {
		this.file_time = file_time;
	}

	

	public String getMime() {
		return mime;
	}

	/**
	 * The parameter is named mimeType, but the value is stored unchanged in mime and returned by
	 * getMime.
	 */
	public void setMime(String mimeType) {
		this.mime = mimeType;
	}


}
