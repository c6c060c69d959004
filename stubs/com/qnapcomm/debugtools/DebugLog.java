// Stand-in for the maker's debug-log helper: writes the exception to the Android log.
package com.qnapcomm.debugtools;

import android.util.Log;

public class DebugLog {

	private static final String TAG = "DebugLog";

	public static void log(Exception e) {
		Log.e(TAG, String.valueOf(e), e);
	}
}
