package com.zendavel.common.debug;

import android.util.Log;

/**
 * Debug logging of the login library, written to logcat under one tag. getEnable() also switches
 * the extra progress notices (addresses and ports) that the login code sends to its listener.
 */
public class DebugLog {
	private static final String TAG = "DebugLog";
	private static final boolean ENABLE = false;

	public static boolean getEnable() {
		return ENABLE;
	}

	public static void log(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void log(Exception e) {
		Log.d(TAG, String.valueOf(e), e);
	}

	public static void logE(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
