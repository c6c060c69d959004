package com.zendavel.qnote.sync;

import android.content.Context;

import com.zendavel.qnote.syncservice.Connectivity;

/**
 * Same check as Connectivity.isConnected, under the name the list adapters use.
 */
public class NetworkDetector {

	public static boolean isNetworkAvailable(Context context) {
		return Connectivity.isConnected(context);
	}
}
