package com.zendavel.qnote.utility;

import android.content.Context;
import android.content.Intent;

import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.syncservice.SyncService2;

/**
 * Retry behind the screens' network-warning icon: the sync service logs in again with the saved
 * login and then goes on with its queue. Trial accounts have no NAS to log in to.
 */
public class ReloginUtility {

	public static void tryRelogin(Context context) {
		GlobalSettingsApplication loginInfo = (GlobalSettingsApplication) context.getApplicationContext();
		if (loginInfo.getIsTrialVersion())
			return;
		if (SyncService2.isServiceRunning()) {
			SyncService2.tryRelogin();
		} else {
			// A starting service logs in by itself when the application has no user.
			context.startService(new Intent(context, SyncService2.class));
		}
	}
}
