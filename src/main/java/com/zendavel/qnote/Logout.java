package com.zendavel.qnote;

import android.content.Context;
import android.content.Intent;

import com.zendavel.login.common.component.SessionManager;
import com.zendavel.login.controller.common.ErrorHandlingContext;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.utility.Parameter;

/**
 * Ends the session and returns to the login screen. The NAS sessions are logged out on a
 * background thread; the sync queue, the application's user and the current-user flag of the
 * Settings row are cleared at once, so the next launch opens LoginActivity.
 */
public class Logout {

	public static void backToLoginActivity(Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SessionManager.getSingletonObject().releaseAll(new ErrorHandlingContext());
			}
		}).start();

		context.stopService(new Intent(context, SyncService2.class));
		DBUtilityAP.deleteAllSyncMeta(context);

		GlobalSettingsApplication loginInfo = (GlobalSettingsApplication) context.getApplicationContext();
		loginInfo.setUser(null);
		loginInfo.setNasSid(null);
		loginInfo.setSettingID(-1);
		loginInfo.setIsTrialVersion(false);
		Parameter.user = null;

		DBUtilityAP.clearCurrentSettings(context);
		context.getContentResolver().notifyChange(QNoteProvider.uriSettingsForWidget, null);

		Intent intent = new Intent(context, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
