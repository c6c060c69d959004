/*
 * Extends the attached-file metadata of FileOutput with the address the file can be downloaded
 * from.
 */
package com.zendavel.qnote.api.model;

public class AttachFileOutput extends FileOutput {
	
	/**
	 * 附加檔案的下載位址 URI。
	 */
	private String file_url;

	public String getFile_url() {
		return file_url;
	}

	public void setFile_url(String file_url) {
		this.file_url = file_url;
	}
}
