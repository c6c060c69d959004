/*
 * Sliding-menu base activity with the same session handling as QFragmentActivity. onCreate
 * restores the current settings row when no setting ID is held. onResume does the same and, for
 * non-trial settings, starts SyncService2 if it is down and polls every 100 ms until it runs, then
 * reports the activity as foreground. A pending widget request goes straight to
 * WidgetToStartActivityMachine, with no dialog and without the restore or service start. onPause
 * cancels the poll and image downloads and reports background.
 */
package com.zendavel.qnote;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.analytics.tracking.android.MapBuilder;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.utility.ImageDownloader;
import com.zendavel.qnote.widget.WidgetToStartActivityMachine;

public class QSlidingFragmentActivity extends SlidingFragmentActivity{
	/**
	 * Poll ticks shared by every runnable of this instance. It is reset on each resume, so each
	 * poll is capped at 100 ticks.
	 */
	int count = 0;
	/**
	 * Main-thread handler that runs the poll; onPause removes the runnable from it.
	 */
	Handler handler = new Handler();
	/**
	 * Built on resume only for non-trial settings with no widget request, so onPause checks it for
	 * null.
	 */
	Runnable runnable = null;

	@Override
	protected void onPause() {
		super.onPause();
		// Stops a queued poll from reporting foreground after this pause has reported background.
		if(runnable != null)
			handler.removeCallbacks(runnable);
		ImageDownloader.cancel();
		SyncService2.notifyActivityIsForeground(false);
	}

	/**
	 * Does nothing in this class.
	 */
	public void syncStatusChanged(){
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		final GlobalSettingsApplication loginInfo = (GlobalSettingsApplication) getApplication();
		// A negative setting ID means the settings must be read back from the database.
		boolean bNeedRelogin = loginInfo == null
				|| loginInfo.getSettingID() < 0;
		if (loginInfo != null) {
			// Only the no-request state, both fields -1, takes the normal path; any other value
			// hands control to the widget machine below.
			if(loginInfo.getWidgetPageId() == -1 && loginInfo.getWidgetType() == -1){
				// Check if NAS is in Login session.
				
				if (bNeedRelogin) {
					Cursor settingCur = DBUtilityAP
							.queryCurrentSettingsCursor(QSlidingFragmentActivity.this);
					// An empty cursor leaves loginInfo as it was; the cursor is still closed.
					if (settingCur.getCount() > 0) {
						loginInfo.setSettingID(DBUtilityAP.getFieldID(settingCur,
								"Settings_ID"));
						// Columns come from the first row; the setting ID is set twice, once by
						// getFieldID and once from Settings_ID.
						settingCur.moveToFirst();
						loginInfo.setNasName(settingCur.getString(settingCur
								.getColumnIndex("Settings_NAS_Name")));
						loginInfo.setNasIP(settingCur.getString(settingCur
								.getColumnIndex("Settings_IP")));
						loginInfo.setUserName(settingCur.getString(settingCur
								.getColumnIndex("Settings_User_Name")));
						loginInfo.setPasswd(DBUtilityAP.pwdDecode(settingCur
								.getString(settingCur
										.getColumnIndex("Settings_PWD"))));
						loginInfo.setportNum(settingCur.getString(settingCur
								.getColumnIndex("Settings_PORT")));
						loginInfo.setSettingID(settingCur.getInt(settingCur
								.getColumnIndex("Settings_ID")));
						loginInfo
								.setRememberPwd(settingCur.getString(settingCur
										.getColumnIndex("Settings_RememberPwd")));
						loginInfo.setUseSSL(settingCur.getString(settingCur
								.getColumnIndex("Settings_UseSSL")));
						loginInfo.setNasSid(settingCur.getString(settingCur
								.getColumnIndex("Settings_NasAuthSid")));
						loginInfo.setServerId(settingCur.getString(settingCur
								.getColumnIndex("Settings_Server_ID")));
						// Any positive Settings_TrialVersion counts as trial.
						loginInfo.setIsTrialVersion(settingCur.getInt(
								settingCur.getColumnIndex("Settings_TrialVersion")) > 0);
					}
					settingCur.close();
				}
				
				// Trial settings skip the sync service and the poll.
				if(!loginInfo.getIsTrialVersion()){
					// Here the service is only started, not stopped first.
					if (!SyncService2.isServiceRunning()) {
						Log.d("SyncService", "onResume service not running");
						Intent srevice_intent = new Intent(QSlidingFragmentActivity.this, SyncService2.class);
						startService(srevice_intent);
					}
						// Scheduled even when the service is already up; the first tick then
						// reports foreground 100 ms later.
						runnable = new Runnable() {
							@Override
							public void run() {
								// Example: a service that takes 1 s to report running costs about
								// 10 reposts; after 100 ticks the poll gives up silently.
								if(count<100) {
									count++;
									if (!SyncService2.isServiceRunning()) {
										handler.postDelayed(this, 100);
									} else {
		                                SyncService2.notifyActivityIsForeground(true);
		                                //if not yet login
		                                if(loginInfo.getUser_2()==null)
		                                {
		                                    // The service is sent through its network-change path
		                                    // only when getUser_2 is null.
		                                    SyncService2.notifyNetworkChange();
		                                }
									}
								}
							}
						};
						// Reset before posting because earlier polls of this instance used the
						// same counter.
						count = 0;
						handler.postDelayed(runnable, 100);
					
				}
			}else{
				(new WidgetToStartActivityMachine(QSlidingFragmentActivity.this, loginInfo)).start();
			}
		} else {
			// With no application object the user is returned to login.
			Logout.backToLoginActivity(this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalSettingsApplication loginInfo = (GlobalSettingsApplication) getApplication();
		// Screen name follows the runtime class, so subclasses report their own names.
		if(GlobalSettingsApplication.getGaTracker() != null)
			GlobalSettingsApplication.getGaTracker().set("&cd", getClass().toString());
		// Check if NAS is in Login session.
		boolean bNeedRelogin = loginInfo == null
				|| loginInfo.getSettingID() < 0;
		if (loginInfo != null) {
			// Same restore as onResume; the sync service is left to onResume, which follows
			// onCreate.
			if (bNeedRelogin) {
				Cursor settingCur = DBUtilityAP
						.queryCurrentSettingsCursor(QSlidingFragmentActivity.this);
				if (settingCur.getCount() > 0) {
					loginInfo.setSettingID(DBUtilityAP.getFieldID(settingCur,
							"Settings_ID"));
					settingCur.moveToFirst();
					loginInfo.setNasName(settingCur.getString(settingCur
							.getColumnIndex("Settings_NAS_Name")));
					loginInfo.setNasIP(settingCur.getString(settingCur
							.getColumnIndex("Settings_IP")));
					loginInfo.setUserName(settingCur.getString(settingCur
							.getColumnIndex("Settings_User_Name")));
					loginInfo.setPasswd(DBUtilityAP.pwdDecode(settingCur
							.getString(settingCur
									.getColumnIndex("Settings_PWD"))));
					loginInfo.setportNum(settingCur.getString(settingCur
							.getColumnIndex("Settings_PORT")));
					loginInfo.setSettingID(settingCur.getInt(settingCur
							.getColumnIndex("Settings_ID")));
					loginInfo
							.setRememberPwd(settingCur.getString(settingCur
									.getColumnIndex("Settings_RememberPwd")));
					loginInfo.setUseSSL(settingCur.getString(settingCur
							.getColumnIndex("Settings_UseSSL")));
					loginInfo.setNasSid(settingCur.getString(settingCur
							.getColumnIndex("Settings_NasAuthSid")));
					loginInfo.setServerId(settingCur.getString(settingCur
							.getColumnIndex("Settings_Server_ID")));
					loginInfo.setIsTrialVersion(settingCur.getInt(
							settingCur.getColumnIndex("Settings_TrialVersion")) > 0);
				}
				settingCur.close();
			}
		} else {
			Logout.backToLoginActivity(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// One app-view hit per start, under the screen name set in onCreate.
		if(GlobalSettingsApplication.getGaTracker() != null)
			GlobalSettingsApplication.getGaTracker().send(MapBuilder.createAppView().build());
	}
}
