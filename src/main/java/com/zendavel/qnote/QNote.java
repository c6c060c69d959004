/*
 * Splash screen that decides which activity comes next. On each resume while no target is chosen,
 * a background HandlerThread copies the current settings row into the application object. It picks
 * BookActivity when a row exists and LoginActivity when none does. It then messages the
 * main-thread mHandler, delayed so the splash shows at least 3 seconds from resume. mHandler opens
 * the target in a new cleared task and finishes, unless Back, Home or leaving the app has set
 * mCancel first.
 */
package com.zendavel.qnote;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.zendavel.common.debug.DebugLog;
import com.zendavel.login.common.CommonActivity;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.bookview.BookActivity;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.sync.SyncParameter;

import java.util.Date;

public class QNote extends CommonActivity {
	private Context m_context = null;

	/**
	 * Once true, mHandler no longer opens the next screen.
	 */
	private boolean mCancel = false;
	/**
	 * Written on the background thread and read on the main thread, hence volatile; non-null also
	 * stops onResume from starting another lookup.
	 */
	private volatile Class<?> intentClass = null;
	private GlobalSettingsApplication loginInfo= null;
	private HandlerThread loginDecideThread = null;
	/**
	 * mHandler is tied to the main thread where the activity is created, while loginDecideHandler
	 * is tied to the background thread's looper.
	 */
	private Handler loginDecideHandler = null, mHandler = new Handler() {
		
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (!mCancel) {
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setClass(QNote.this, intentClass);
				// Before the book screen opens, a SYNC_ACTION_DUMP_META action is queued with -1
				// for its ID arguments.
				if(intentClass == BookActivity.class){
					Log.d("TEST_SAVE", "[QNote][mHandler] - before calling addSyncAction");
					QNoteSyncMachine2.addSyncAction(m_context, "-1", "-1", SyncParameter.SYNC_ACTION_DUMP_META, -1, -1);
				}
				startActivity(intent);
				finish();
			}
		};
	};
	private Runnable loginDecideRunnable = null;
	private volatile long startTime = 0;
	
	@Override
	protected void onResume() {
		super.onResume();
		// Start of the 3-second minimum; the background runnable reads it, hence volatile.
		startTime = (new Date()).getTime();
		// onPause quits the thread, so each resume that still has to decide starts its own.
		if (intentClass == null) {
			loginDecideThread = new HandlerThread("loginDecide");
			loginDecideThread.start();
			loginDecideHandler = new Handler(loginDecideThread.getLooper());
			loginDecideHandler.post(loginDecideRunnable);
		}
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		mCancel = true;
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.initial);
		loginInfo = (GlobalSettingsApplication) getApplication();
		m_context = this;
		// Built here so it captures m_context and loginInfo; onResume posts it to the background
		// thread.
		loginDecideRunnable = new Runnable(){

			@Override
			public void run() {
				Cursor settingCur = DBUtilityAP
				.queryCurrentSettingsCursor(m_context);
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
				// A stored settings row leads to the book screen; no row leads to login.
				if (settingCur.getCount() > 0)
					intentClass = BookActivity.class;
				else
					intentClass = LoginActivity.class;
				settingCur.close();
				long processTime = (new Date()).getTime() - startTime;
	        	// Example: a 1200 ms lookup delays the message by 1800 ms, so the switch lands
	        	// 3000 ms after resume; a lookup longer than 3000 ms sends at once.
	        	if(processTime <= 3000){
	        		mHandler.sendMessageDelayed(new Message(), 3000 - processTime);	
	        	}else{
	        		mHandler.sendEmptyMessage(0);	
	        	}
			}
			
		};
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		DebugLog.log("keyCode: " + keyCode);
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		// Back and Home cancel the switch and close the splash instead of their default handling;
		// other keys go to the superclass.
		case KeyEvent.KEYCODE_HOME:
			mCancel = true;
			finish();
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Quitting the looper drops work not yet run; a message already handed to mHandler still
		// fires unless mCancel is set.
		if(loginDecideHandler != null)
			loginDecideHandler.removeCallbacks(loginDecideRunnable);
		if(loginDecideThread != null)
			loginDecideThread.quit();
	}

}
