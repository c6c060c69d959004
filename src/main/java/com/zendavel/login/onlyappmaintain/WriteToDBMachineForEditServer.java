/*
 * Saves a server's connection settings, entered in an edit form, into the settings table through
 * the content provider. insertUpdate reads every field from the string map, looks up the row by
 * Settings_ID, then either inserts a new row or updates the existing one. On update, a changed
 * host blanks the derived address fields, and a changed host or username wipes that row's old user
 * settings. wasServerAdded reports which path the latest insertUpdate took. delete removes a row
 * only when the lookup finds it.
 */
package com.zendavel.login.onlyappmaintain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zendavel.login.interfaces.UpdateDbInterfaceForEditServer;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.DataBase.QNoteProvider;
import com.zendavel.qnote.GlobalSettingsApplication;

import java.util.HashMap;

public class WriteToDBMachineForEditServer implements UpdateDbInterfaceForEditServer{
	private Context mContext;
	private GlobalSettingsApplication mGUAThis;
	private boolean mAddServer = false;
	
	public WriteToDBMachineForEditServer (Context context,  GlobalSettingsApplication thisOne) {
		mContext = context;
		mGUAThis = thisOne;
	}

	@Override
	public void delete(int Settings_ID) {
		String filter = "Settings_ID" + " = " + Settings_ID;
		Cursor settingCur = mContext.getContentResolver().query(QNoteProvider.uriSettings, null, filter, null, null);
		// Nothing is deleted when no row matches; the ID passed on is read back from the cursor
		// rather than taken from the argument.
		if (settingCur.getCount() > 0) {
			DBUtilityAP.deleteServerSetting(mContext,DBUtilityAP.getFieldID(settingCur, "Settings_ID"));
		}
		settingCur.close();
	}
	@Override
	public int insertUpdate(int Settings_ID, HashMap<String, String> args) {
		String oriServerName = args.get ("oriServerName");
		String oriServerHost = args.get ("oriServerHost");
		String oriUsername = args.get ("oriUsername");
		
		String serverName = args.get ("serverName");
		String serverHost = args.get ("serverHost");
		String userName = args.get ("userName");
		String port = args.get ("port");
		String userPassword = args.get ("userPassword");
		String useSSL = args.get ("useSSL");
		String rememberPassword = args.get ("rememberPassword");
		String formattedDate = args.get ("formattedDate");
		String ServerId = args.get ("ServerId");
		String defaultPort = args.get ("defaultPort");
		String defaultPortSSL = args.get ("defaultPortSSL");
		String webPort = args.get ("webPort");
		String defaultWebPort = args.get ("defaultWebPort");
		String defaultWebPortSSL = args.get ("defaultWebPortSSL");
		String serverModelName = args.get ("ServerModelName");
		// Integer.valueOf throws NumberFormatException if either integer key is missing or not
		// numeric, so callers must always supply both.
		int detectPortAuto = Integer.valueOf(args.get ("auto_port_checkbox"));
		String lanPort = args.get ("lan_port");
		String lnterNetPort = args.get ("internet_port");
		int hostUsedPortType=Integer.valueOf(args.get ("host_used_port_type"));
		
		// A blank original host or username, as for a server not yet saved, falls back to the new
		// values, so the comparisons below see no change.
		if(oriServerHost.equals("") || oriUsername.equals("")){
			oriServerHost = serverHost;
			oriUsername = userName;
		}
		
		String filter = "Settings_ID" + " = " + Settings_ID;
		Cursor settingCur = mContext.getContentResolver().query(QNoteProvider.uriSettings, null, filter, null, null);

		ContentValues settingsCV = new ContentValues();
		settingsCV.put("Settings_IP", serverHost);
		settingsCV.put("Settings_NAS_Name", serverName);
		settingsCV.put("Settings_PORT", port);
		settingsCV.put("Settings_WebPort", webPort);
		// The entered port and web port are stored twice: once as the working values and once as
		// the values the user keyed in.
		settingsCV.put("Settings_PORT_KeyInByUser", port);
		settingsCV.put("Settings_WEBPORT_KeyInByUser", webPort);
		// The password is stored in its pwdEncode form, never as given.
		settingsCV.put("Settings_PWD", DBUtilityAP.pwdEncode(userPassword));
		settingsCV.put("Settings_User_Name", userName);
		settingsCV.put("Settings_RememberPwd", rememberPassword);
		settingsCV.put("Settings_LastMotifyTime", formattedDate);
		settingsCV.put("Settings_UseSSL", useSSL);
		settingsCV.put("Settings_Server_ID", ServerId);
		settingsCV.put("Settings_Default_PORT", defaultPort);
		settingsCV.put("Settings_Default_PORT_SSL", defaultPortSSL);
		settingsCV.put("Settings_Default_WEBPORT", defaultWebPort);
		settingsCV.put("Settings_Default_WEBPORT_SSL", defaultWebPortSSL);
		settingsCV.put("Settings_Nas_ModelName", serverModelName);
		settingsCV.put("Settings_Detect_Port_Auto", detectPortAuto);
		settingsCV.put("Settings_Internal_Port", lanPort);
		settingsCV.put("Settings_External_Port", lnterNetPort);
		settingsCV.put("Settings_Used_Port_ByHost", hostUsedPortType);
		// With no matching row, a new row is inserted with empty address fields and a zero sync
		// time, and Settings_ID becomes the new row's ID, cast from long.
		if(settingCur.getCount() == 0) {
			mAddServer = true;
			settingsCV.put("Settings_last_sync_time", "0");
			settingsCV.put("Settings_Local_IP", "");
			settingsCV.put( "Settings_DDNS", "");
			settingsCV.put( "Settings_MyCloudNas", "");
			settingsCV.put("Settings_External_IP", "");
			settingsCV.put("Settings_PORT", port);
			settingsCV.put("Settings_WebPort", webPort);
			Settings_ID = (int)DBUtilityAP.insertSettings(mContext, settingsCV);
		} else {
			// A host change also clears the model name, overriding the value put above, so stale
			// data from the old host is not kept.
			if(!oriServerHost.equals(serverHost)){
				settingsCV.put("Settings_Local_IP", "");
				settingsCV.put( "Settings_DDNS", "");
				settingsCV.put( "Settings_MyCloudNas", "");
				settingsCV.put("Settings_External_IP", "");
				settingsCV.put("Settings_Nas_ModelName", "");
			}
			mAddServer = false;
			// For example, keeping the same host but changing the user from admin to guest deletes
			// the old user settings and resets the last sync time to 0.
			if(!oriServerHost.equals(serverHost)||!oriUsername.equals(userName)){
				DBUtilityAP.deleteOldUserSettings(mContext,DBUtilityAP.getFieldID(settingCur,"Settings_ID"));
				settingsCV.put("Settings_last_sync_time", 0);
			}
			
			mContext.getContentResolver().update(QNoteProvider.uriSettings, settingsCV, filter, null);
		}
		settingCur.close();
		
		// Returns the inserted row's ID, or otherwise the ID passed in.
		return Settings_ID;
	}
	
	@Override
	public boolean wasServerAdded(){
		return mAddServer;
	}
}
