/*
 * Wraps a response stream as a ZipInputStream so the page's files can be read one entry after
 * another with getNextEntry.
 */
package com.zendavel.qnote.api.model;

import java.io.InputStream;
import java.util.zip.ZipInputStream;

public class GetPageFileOutput {
	private ZipInputStream files;
	
	/**
	 * The constructor only wraps the stream, so input must stay open while entries are read.
	 */
	public GetPageFileOutput(InputStream input){
		files = new ZipInputStream(input);
	}

	public ZipInputStream getFiles() {
		return files;
	}

	public void setFiles(ZipInputStream files) {
		this.files = files;
	}
}
