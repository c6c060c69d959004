/*
 * Binds local trial content to a server account behind a spinner the user cannot dismiss. In the
 * background it logs in, clears an old binding if needed, then pushes the trial setting's unsynced
 * books, notes and pages, and calls loginDumpMeta when the current setting has never synced. The
 * integer outcome reaches the caller's Handler as the message's what value: -1 on failure, 0 on
 * success, or 1 on success where a page returned 208.
 */
package com.zendavel.qnote.trial;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.R;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.sync.SyncParameter;

public class BindNasAsyncTask extends AsyncTask<Object, Object, Object> {
	private ProgressDialog mDialog = null;
	private GlobalSettingsApplication m_settings = null;
	private Context m_context = null;
	public ProgressDialog m_loginDialog = null;
	/**
	 * May be null, in which case the result is dropped after the dialog closes.
	 */
	public Handler bindHandler;
	
	public BindNasAsyncTask(GlobalSettingsApplication setting, Context context, Handler handler) {
		this.m_settings = setting;
		m_context = context;
		bindHandler = handler;
	}

	@Override
	protected void onPreExecute() {
		mDialog = new ProgressDialog(m_context);
		mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
		mDialog.setCanceledOnTouchOutside(false);
		// With both cancel flags off, neither an outside touch nor the back button closes the
		// spinner while data is pushed.
		mDialog.setCancelable(false);
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.show();
	}

	@Override
	protected Object doInBackground(Object... urls) {
		int retVal = 0;
		int loginTag=QNoteSyncMachine2.loginUser(m_context);

		// Any nonzero login result skips all uploads and returns -1.
		if(loginTag==0)
		{
			Cursor trialCur = DBUtilityAP.queryTrialSettingsCursor(m_context);
			int trialSettingID = DBUtilityAP.getFieldID(trialCur, "Settings_ID");
			int trialTargetBindNasID = DBUtilityAP.getFieldID(trialCur, "Settings_TargetBindNasID");
			trialCur.close();
			
			// If a current setting is known (not -1) and it differs from the NAS the trial row
			// targets, UnBindProcess clears the old binding first and resets that target to -1.
			if (m_settings.getSettingID() != -1 && m_settings.getSettingID() != trialTargetBindNasID) {
				UnBindProcess.unBindNas(m_context);
			}

			// Books go first, then notes, then pages. Results 0 and 101 count as success, and any
			// other code closes the cursor and returns -1, so later items stay unsent.
			Cursor triakBookCur = DBUtilityAP.queryNonSyncBook(m_context, trialSettingID);
			triakBookCur.moveToFirst();
			while (!triakBookCur.isAfterLast()){
				int cb_id = triakBookCur.getInt(triakBookCur
						.getColumnIndex("cb_id"));
				// Add book only
				retVal = QNoteSyncMachine2.addBookOnly(m_context, cb_id, null);
				if ((retVal != 0) && (retVal != 101)) {
					triakBookCur.close();
					return -1;
				}
				triakBookCur.moveToNext();
			}
			triakBookCur.close();
			
			Cursor trialNoteCur = DBUtilityAP.queryNonSyncNote(m_context, trialSettingID);
			trialNoteCur.moveToFirst();
			while (!trialNoteCur.isAfterLast()){
				int cn_id = trialNoteCur.getInt(trialNoteCur
						.getColumnIndex("cn_id"));
				retVal = QNoteSyncMachine2.addNoteOnly(m_context, cn_id, null);
				if ((retVal != 0) && (retVal != 101)) {
					trialNoteCur.close();
					return -1;
				}
				trialNoteCur.moveToNext();
			}
			trialNoteCur.close();
			
			boolean isCollisionHappen = false;
			Cursor triakPageCur = DBUtilityAP.queryNonSyncPage(m_context, trialSettingID);
			triakPageCur.moveToFirst();
			while (!triakPageCur.isAfterLast()){
				int cp_id = triakPageCur.getInt(triakPageCur.getColumnIndex("cp_id"));
				// Each page ID is added to the settings' do-not-upload attachment list before its
				// upload, whatever addPage then returns.
				m_settings.getDonotUploadAttachmentIdList().add(cp_id);
				
				String encrypted_code = triakPageCur.getString(triakPageCur.getColumnIndex("p_encrypt_code"));
				SyncParameter.AddPageMeta addPageMeta = new SyncParameter.AddPageMeta(cp_id, encrypted_code);
				retVal = QNoteSyncMachine2.addPage(m_context, addPageMeta, null);
				// Pages also tolerate 208, which does not stop the loop but turns the final result
				// from 0 into 1.
				if ((retVal != 0) && (retVal != 101) && (retVal != 208)) {
					triakPageCur.close();
					return -1;
				} else if (retVal == 208) {
					isCollisionHappen = true;
				}
				triakPageCur.moveToNext();
			}
			triakPageCur.close();
			
			// The last sync time is read for the current setting, not the trial row. A value of
			// zero or below triggers loginDumpMeta, with the same 0/101 success rule.
			long lastSyncTime = DBUtilityAP.queryLastSyncTime(m_context, m_settings.getSettingID());
			if (lastSyncTime <= 0) {
				retVal = QNoteSyncMachine2.loginDumpMeta(m_context, null);
				if ((retVal != 0) && (retVal != 101)) {
					return -1;
				}
			}
			
			return isCollisionHappen ? 1 : 0;
		}
		return -1;
	}


	@Override
	protected void onProgressUpdate(Object... progress) {
	}


	@Override
	protected void onPostExecute(Object result) {
		mDialog.dismiss();
		if (bindHandler != null) {
			// doInBackground always returns a boxed Integer, so this cast holds.
			bindHandler.sendEmptyMessage((Integer)result);
		}
	}
}
