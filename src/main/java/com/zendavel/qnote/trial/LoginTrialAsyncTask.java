/*
 * Signs the user into the local trial account. The background step makes sure a trial settings row
 * exists, creating it on first run along with one book and one note, and copies its ID and the
 * trial names into the shared settings. The post step marks that row as the current user, notifies
 * widgets and opens the book screen in a fresh task.
 */
package com.zendavel.qnote.trial;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.R;
import com.zendavel.qnote.bookview.BookActivity;
import com.zendavel.qnote.utility.Authority;
import com.zendavel.qnote.utility.BookInfoData;
import com.zendavel.qnote.utility.NoteInfoData;

import java.util.Date;

public class LoginTrialAsyncTask extends AsyncTask<Object, Object, Object> {
	private String toastText = null;
	private ProgressDialog mDialog = null;
	private GlobalSettingsApplication m_settings = null;
	private Context m_context = null;
	public ProgressDialog m_loginDialog = null;
	
	public LoginTrialAsyncTask(GlobalSettingsApplication setting, Context context) {
		this.m_settings = setting;
		m_context = context;
	}

	@Override
	protected void onPreExecute() {
		Log.v("LoginNotesStationAsyncTask", "onPreExecute");
		mDialog = new ProgressDialog(m_context);
		mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.show();
	}

	@Override
	protected Object doInBackground(Object... urls) {
		int currentSettingID = -1;
		Cursor settingCur = DBUtilityAP.queryTrialSettingsCursor(m_context);
		// An empty cursor means trial mode was never set up, so the row, book and note are created
		// once; later runs reuse the stored Settings_ID.
		if (settingCur.getCount() <= 0) {
			ContentValues settingsCV = new ContentValues();

			settingsCV.put("Settings_IP", "");						
			settingsCV.put("Settings_NAS_Name", m_context.getResources().getString(R.string.trial_nas_name));
			settingsCV.put("Settings_PORT_KeyInByUser", "");
			settingsCV.put("Settings_WEBPORT_KeyInByUser", "");
			settingsCV.put("Settings_PWD", "");
			settingsCV.put("Settings_User_Name", m_context.getResources().getString(R.string.trial_user_name));
			settingsCV.put("Settings_RememberPwd", "");
			settingsCV.put("Settings_UseSSL", "");

			settingsCV.put("Settings_Server_ID", "");
			settingsCV.put("Settings_last_sync_time", "0");
			settingsCV.put("Settings_Local_IP", "");
			settingsCV.put("Settings_DDNS", "");
			settingsCV.put("Settings_MyCloudNas", "");
			settingsCV.put("Settings_External_IP", "");
			// Settings_TrialVersion is 1 for this row, while the connection fields are empty
			// strings and the last sync time starts at "0".
			settingsCV.put("Settings_TrialVersion", 1);
			settingsCV.put("Settings_PORT", "");
			settingsCV.put("Settings_WebPort", "");
			settingsCV.put("Settings_LastMotifyTime", "");

			currentSettingID = (int) DBUtilityAP.insertSettings(m_context, settingsCV);

			BookInfoData bookInfo = new BookInfoData();
			// One timestamp, in milliseconds since the epoch, serves as both create and update
			// time for the book and the note.
			Long date = new Date().getTime();
			bookInfo.setBookName(m_context.getResources().getString(R.string.trial_book));
			bookInfo.setBookCreateTime(String.valueOf(date));
			bookInfo.setBookUpdateTime(String.valueOf(date));
			bookInfo.setSettingID(currentSettingID);
			// The book is placed after existing ones, so a maximum sort of 3 gives 4.
			bookInfo.setBookSort(DBUtilityAP.getMaxBookSort(m_context, currentSettingID) + 1);
			
			// set book authority (owner, read, edit, share)
			Authority.AuthSetting setting = new Authority.AuthSetting();
			setting.bOwner = true;
			setting.bRead = true;
			setting.bEdit = true;
			setting.bShare = true;
			// Owner, read, edit and share are all set, and getClientAuth turns them into the int
			// stored on the book.
			int auth = Authority.getClientAuth(setting);
			bookInfo.setAuthority(auth);
			
			int newBookID = (int) DBUtilityAP.insertBookTable(m_context, bookInfo, true);
			
			NoteInfoData noteInfo = new NoteInfoData();
			noteInfo.setNoteName(m_context.getResources().getString(R.string.trial_note));
			// The note belongs to the book just inserted, and its sort is one past the highest
			// sort in that book.
			noteInfo.setBookID(newBookID);
			noteInfo.setNoteCreateTime(String.valueOf(date));
			noteInfo.setNoteUpdateTime(String.valueOf(date));
			noteInfo.setNoteSort(DBUtilityAP.getMaxNoteSort(m_context, newBookID)+1);
			noteInfo.setSettingID(currentSettingID);
			
			int newNoteID = (int) DBUtilityAP.insertNoteTable(m_context, noteInfo, true);
		}
		else {
			currentSettingID = DBUtilityAP.getFieldID(settingCur, "Settings_ID");
		}
		settingCur.close();
		
		// Both branches reach here with the row ID, so afterward the shared settings describe the
		// trial account.
		m_settings.setSettingID(currentSettingID);
		m_settings.setNasName(m_context.getResources().getString(R.string.trial_nas_name));
		m_settings.setUserName(m_context.getResources().getString(R.string.trial_user_name));
		m_settings.setIsTrialVersion(true);
		
		// Always 0, so onPostExecute treats the run as successful unless the task was cancelled.
		return 0;
	}


	@Override
	protected void onProgressUpdate(Object... progress) {
	}


	@Override
	protected void onPostExecute(Object result) {
		if (mDialog != null) {
			mDialog.dismiss();
		}
		
		int ret = (Integer)(result);
		
		boolean loginSuccess = false;
		if (ret == 0 && !isCancelled()) {
			loginSuccess = true;
		}
		
		if (loginSuccess) {
			// Current-user flags are cleared before this row is set to 1, so only the trial row
			// ends up marked current.
			DBUtilityAP.clearCurrentSettings(m_context);
			ContentValues cv = new ContentValues();
			cv.put("Settings_Current_User", 1);
			DBUtilityAP.updateSettings(m_context, m_settings.getSettingID(), cv);
			
			// Observers of the widget settings URI are told the settings changed.
			m_context.getContentResolver().notifyChange(QNoteProvider.uriSettingsForWidget, null);
			
			toastText = m_context.getResources().getString(R.string.login_success);
			
			Intent intent = new Intent();
			// CLEAR_TASK together with NEW_TASK replaces the whole back stack with BookActivity,
			// so back does not return to the login screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
			// The context must be an Activity, because it is cast to one to start the screen.
			intent.setClass(m_context, BookActivity.class);
			((Activity)m_context).startActivity(intent);
			
			return;
		} else {
			toastText = m_context.getResources().getString(R.string.login_fail);
		}
	}
}
