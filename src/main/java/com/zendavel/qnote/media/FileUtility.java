package com.zendavel.qnote.media;

import java.io.File;

/**
 * File helpers for the caches and attachments on storage.
 */
public class FileUtility {

	/**
	 * Deletes a file, or a folder with everything in it. A missing file is not an error. Returns
	 * true when nothing is left.
	 */
	public static boolean deleteFile(File file) {
		if (file == null || !file.exists()) {
			return true;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		return file.delete();
	}

	/**
	 * Size in bytes of a file, or of everything in a folder; 0 when missing.
	 */
	public static long getSize(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		File[] children = file.listFiles();
		if (children == null) {
			return file.length();
		}
		long size = 0;
		for (File child : children) {
			size += getSize(child);
		}
		return size;
	}
}
