package com.zendavel.qnote.syncservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network check the screens call before they reach the NAS. The connectivity preference only picks
 * the image quality (SettingsUtility.getImageSettingQuality), so any connected network counts.
 */
public class Connectivity {

	public static boolean isConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null)
			return false;
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetInfo != null && activeNetInfo.isConnected();
	}
}
