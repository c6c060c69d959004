package com.zendavel.common.qtshttpapi.util;

import android.content.Context;

import java.io.File;

/**
 * Where the HTTP command helpers put downloaded files. Not the login library's CommonResource.
 */
public class CommonResource {
	/**
	 * The app's external cache directory when it is writable, else its internal cache directory,
	 * else "".
	 */
	public static String getAvailableCacheDirPath(Context context) {
		if (context == null)
			return "";
		File dir = context.getExternalCacheDir();
		if (dir == null || !dir.canWrite())
			dir = context.getCacheDir();
		if (dir == null)
			return "";
		return dir.getAbsolutePath();
	}
}
