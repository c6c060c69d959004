/*
 * After a NAS login, writes the username, the pwdEncode-encoded password and the remember-password
 * flag into the server's existing settings row.
 */
package com.zendavel.login.onlyappmaintain;

import android.content.ContentValues;
import android.content.Context;

import com.zendavel.login.interfaces.UpdateDbInterfaceForNasLoginHandle;
import com.zendavel.login.vo.Server;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;

public class WriteToDBMachineForNasLoginHandle implements UpdateDbInterfaceForNasLoginHandle{
	private Context mContext;
	public WriteToDBMachineForNasLoginHandle(Context context) {
		mContext = context;
	}

	@Override
	public void writeServerDataToDB(Server server, String userName,String userPassword) {
		String filter = "Settings_ID" + " = " + server.getSettingID();
	
		
		ContentValues settingsCV = new ContentValues();
		settingsCV.put("Settings_User_Name", userName);
		settingsCV.put("Settings_PWD", DBUtilityAP.pwdEncode(userPassword));
		settingsCV.put("Settings_RememberPwd", server.getDoRememberPassword());
		// Uses the no-notify settings URI, unlike the edit path, and only updates: if no row has
		// the server's setting ID, nothing is written.
		mContext.getContentResolver().update(QNoteProvider.uriSettings_NoNotify, settingsCV, filter, null);
	}
}
