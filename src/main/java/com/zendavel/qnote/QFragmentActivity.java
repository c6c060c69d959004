/*
 * Base FragmentActivity that keeps the application object's session in place. On create and on
 * resume it fills in the current settings row from the database when no setting ID is held. It
 * sends the user to login when there is no application object. On resume it either asks, in a
 * dialog that cannot be dismissed, what to do with a pending widget request, or it calls relogin.
 * For non-trial settings, relogin restarts SyncService2 if it is down and polls every 100 ms until
 * the service runs, then reports the activity as foreground. onPause cancels that poll and image
 * downloads and reports background.
 */
package com.zendavel.qnote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.analytics.tracking.android.MapBuilder;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.syncservice.SyncService2;
import com.zendavel.qnote.utility.ImageDownloader;
import com.zendavel.qnote.widget.WidgetToStartActivityMachine;

public class QFragmentActivity extends FragmentActivity{
	

	/**
	 * Poll ticks used by the runnable. It is reset when each poll starts, so one poll runs at most
	 * 100 ticks.
	 */
	int count = 0;
	/**
	 * Main-thread handler that runs the poll; onPause removes the runnable from it.
	 */
	Handler handler = new Handler();
	/**
	 * Poll built by relogin; it stays null until relogin runs for non-trial settings, which is why
	 * onPause checks it.
	 */
	Runnable runnable = null;

	@Override
	protected void onPause() {
		super.onPause();
		// Dropping the pending poll keeps it from reporting foreground after this pause has
		// reported background.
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
		// A negative setting ID means settings are not loaded into the application object, so they
		// are read back from the database.
		boolean bNeedRelogin = loginInfo == null
				|| loginInfo.getSettingID() < 0;
		if (loginInfo != null) {
			// Both widget fields at -1 is the no-request state, which the Cancel button restores.
			if(loginInfo.getWidgetPageId() != -1 || loginInfo.getWidgetType() != -1){//有從Widget點擊事件
				AlertDialog.Builder dialog = new AlertDialog.Builder(QFragmentActivity.this);
				dialog.setTitle(getResources().getString(R.string.save_handle_title));
				dialog.setMessage(getResources().getString(R.string.save_handle_msg));
				// Not cancelable, so the user must pick a button; no other path runs relogin or
				// the widget handling on this resume.
				dialog.setCancelable(false);
				// Copied to a final local so the anonymous listener can capture it.
				final boolean needRelogin = bNeedRelogin;
				dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel takes the normal resume path, then clears both widget fields so
						// the next resume skips this dialog.
						relogin(loginInfo, needRelogin);
						loginInfo.setWidgetPageId(-1);
						loginInfo.setWidgetType(-1);
					}
					
				});
				final QFragmentActivity activity = QFragmentActivity.this;
				dialog.setPositiveButton(getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener(){

					// OK hands the request to WidgetToStartActivityMachine; this branch neither
					// calls relogin nor clears the widget fields.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						(new WidgetToStartActivityMachine(activity, loginInfo)).start();
					}
					
				});
				dialog.show();
			}else{
				relogin(loginInfo, bNeedRelogin);
			}
		} else {
			// With no application object the session cannot be restored, so the user goes back to
			// login.
			Logout.backToLoginActivity(this);
		}
	}
	
	/**
	 * Called from onResume, or from the dialog's Cancel button, with the flag onResume computed.
	 */
	public void relogin(final GlobalSettingsApplication loginInfo, boolean bNeedRelogin){
		// Check if NAS is in Login session.
		
		if (bNeedRelogin) {
			Cursor settingCur = DBUtilityAP
					.queryCurrentSettingsCursor(QFragmentActivity.this);
			// An empty cursor leaves loginInfo as it was; the cursor is still closed below.
			if (settingCur.getCount() > 0) {
				loginInfo.setSettingID(DBUtilityAP.getFieldID(settingCur,
						"Settings_ID"));
				// Columns are read from the first row; the setting ID is set by getFieldID first
				// and again from this row's Settings_ID.
				settingCur.moveToFirst();
				loginInfo.setNasName(settingCur.getString(settingCur
						.getColumnIndex("Settings_NAS_Name")));
				loginInfo.setNasIP(settingCur.getString(settingCur
						.getColumnIndex("Settings_IP")));
				loginInfo.setUserName(settingCur.getString(settingCur
						.getColumnIndex("Settings_User_Name")));
				// The stored password passes through DBUtilityAP.pwdDecode before it is kept.
				loginInfo.setPasswd(DBUtilityAP.pwdDecode(settingCur
						.getString(settingCur
								.getColumnIndex("Settings_PWD"))));
				loginInfo.setportNum(settingCur.getString(settingCur
						.getColumnIndex("Settings_PORT")));
				loginInfo.setSettingID(settingCur.getInt(settingCur
						.getColumnIndex("Settings_ID")));
				loginInfo.setRememberPwd(settingCur.getString(settingCur
						.getColumnIndex("Settings_RememberPwd")));
				loginInfo
						.setUseSSL(settingCur.getString(settingCur
								.getColumnIndex("Settings_UseSSL")));
				loginInfo.setNasSid(settingCur.getString(settingCur
						.getColumnIndex("Settings_NasAuthSid")));
				loginInfo.setServerId(settingCur.getString(settingCur
						.getColumnIndex("Settings_Server_ID")));
				// Any positive Settings_TrialVersion counts as trial; zero or negative does not.
				loginInfo.setIsTrialVersion(settingCur.getInt(
						settingCur.getColumnIndex("Settings_TrialVersion")) > 0);
			}
			settingCur.close();
		}
		
		// Trial settings skip the sync service and the poll entirely.
		if(!loginInfo.getIsTrialVersion()){
			if (!SyncService2.isServiceRunning()) {
				Log.d("SyncService", "onResume service not running");
				Intent srevice_intent = new Intent(QFragmentActivity.this, SyncService2.class);
				// When the service reports down, it is stopped and then started again.
				stopService(srevice_intent);
				startService(srevice_intent);
			}
				// The poll is scheduled even when the service was already running; its first tick,
				// 100 ms later, then finds the service up and acts at once.
				runnable = new Runnable() {
					@Override
					public void run() {
						// Example: if the service needs 2 s to report running, about 20 ticks
						// repost the runnable. If it is still down after 100 ticks (about 10 s),
						// the poll ends without notifying.
						if(count<100) {
							count++;
							if (!SyncService2.isServiceRunning()) {
								handler.postDelayed(this, 100);
							} else {
                                SyncService2.notifyActivityIsForeground(true);
                                //if not yet login
                                if(loginInfo.getUser_2()==null)
                                {
                                    // The service is sent through its network-change path only
                                    // when getUser_2 is null.
                                    SyncService2.notifyNetworkChange();
                                }
							}
						}
					}
				};
				// Reset before the first post because the counter outlives earlier polls of this
				// instance.
				count = 0;
				handler.postDelayed(runnable, 100);
			
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalSettingsApplication loginInfo = (GlobalSettingsApplication) getApplication();
		// The tracker may be null; when present, its screen name is the runtime class, so each
		// subclass reports its own name.
		if(GlobalSettingsApplication.getGaTracker() != null)
			GlobalSettingsApplication.getGaTracker().set("&cd", getClass().toString());
		// Check if NAS is in Login session.
		boolean bNeedRelogin = loginInfo == null
				|| loginInfo.getSettingID() < 0;
		if (loginInfo != null) {
			// Same restore as in relogin but without touching the sync service; onResume, which
			// follows onCreate, handles that.
			if (bNeedRelogin) {
				Cursor settingCur = DBUtilityAP
						.queryCurrentSettingsCursor(QFragmentActivity.this);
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
