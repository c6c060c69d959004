package com.zendavel.login.onlyappmaintain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zendavel.login.common.component.Session;
import com.zendavel.login.interfaces.AfterLoginNasInterface;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.R;
import com.zendavel.qnote.bookview.BookActivity;
import com.zendavel.qnote.trial.BindNasAsyncTask;

/**
 * After-login step of a bind: the trial data goes up to the NAS just logged in to (whose Settings
 * row LoginNas has made the application's current one). On success the trial row records that NAS
 * as its bind target, and the notes screen reopens on the NAS account.
 */
public class AfterBindNasMachine implements AfterLoginNasInterface {
	private Context mContext;
	private GlobalSettingsApplication mSettings;

	public AfterBindNasMachine(Context context, GlobalSettingsApplication settings) {
		mContext = context;
		mSettings = settings;
	}

	@Override
	public void processAfterLoginNas(int position, Session selected_session) {
		new BindNasAsyncTask(mSettings, mContext, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// 0 uploaded, 1 uploaded with a page collision, -1 failed.
				boolean success = msg.what != -1;
				if (success)
					recordBindTarget(mSettings.getSettingID());
				showResult(success);
			}
		}).execute();
	}

	private void recordBindTarget(int nasSettingId) {
		Cursor trialCur = DBUtilityAP.queryTrialSettingsCursor(mContext);
		int trialSettingID = DBUtilityAP.getFieldID(trialCur, "Settings_ID");
		trialCur.close();
		if (trialSettingID < 0)
			return;
		ContentValues cv = new ContentValues();
		cv.put("Settings_TargetBindNasID", nasSettingId);
		DBUtilityAP.updateSettings(mContext, trialSettingID, cv);
	}

	private void showResult(final boolean success) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setTitle(R.string.bind_title);
		dialog.setMessage(success ? R.string.login_success : R.string.login_fail);
		dialog.setCancelable(false);
		dialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				if (!success)
					return;
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setClass(mContext, BookActivity.class);
				mContext.startActivity(intent);
				if (mContext instanceof Activity)
					((Activity) mContext).finish();
			}
		});
		dialog.show();
	}
}
