/*
 * Compares dotted version strings segment by segment and reads the NoteStation version stored for
 * the current settings row. versionCompare returns one of the VERSION_ constants, and DEV and DEV2
 * targets return before any parsing.
 */
package com.zendavel.qnote.utility;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.database.Cursor;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;

public class VersionUtility {
	public static final int VERSION_UNKNOWN = -2;
	public static final int VERSION_DEV = -1;
	
	public static final int VERSION_EQUAL = 0;
	public static final int VERSION_LATER = 1;
	public static final int VERSION_OLDER = 2;
	public static final int VERSION_DEV2 = 3;
	
	//@method compares the target version against the reference version.
	//targetVersion: the version that we want to know.
	//compareVersion: reference
	public static int versionCompare(String targetVersion, String compareVersion) {
		// VERSION_UNKNOWN is also the result for a null argument or for differing segment counts,
		// e.g. "1.2" against "1.2.0".
		int retVal = VERSION_UNKNOWN;
		if (targetVersion != null && compareVersion != null) {
			if (targetVersion.equalsIgnoreCase("DEV")) {
				return VERSION_DEV;
			}
			else if (targetVersion.equalsIgnoreCase("DEV2")) {
				return VERSION_DEV2;
			}
			
			String[] targetVerList = targetVersion.split("\\.");
			String[] compareVerList = compareVersion.split("\\.");
			
			if (targetVerList.length == compareVerList.length) {
				// Stops at the first segment that differs: "1.2.3" against "1.10.0" finds 2 < 10
				// and returns VERSION_OLDER.
				for (int i=0; i<targetVerList.length; i++) {
					String targetVerText = targetVerList[i];
					String compareVerText = compareVerList[i];
					
					if (isNumeric(targetVerText) && isNumeric(compareVerText)) {
						if (Integer.valueOf(targetVerText) > Integer.valueOf(compareVerText)) {
							retVal = VERSION_LATER;
							break;
						}
						else if (Integer.valueOf(targetVerText) < Integer.valueOf(compareVerText)) {
							retVal = VERSION_OLDER;
							break;
						}
					}
					else {
						// A non-numeric segment, including an empty one from "" or "1..2", makes
						// the whole result VERSION_UNKNOWN.
						retVal = VERSION_UNKNOWN;
						return retVal;
					}
				}
				
				// Still unknown after the loop means no segment differed, so the versions are
				// equal.
				if (retVal == VERSION_UNKNOWN) {
					retVal = VERSION_EQUAL;
				}
			}
		}
		
		return retVal;
	}
	
	private static boolean isNumeric(String str) {  
	  // Segments come from a split on dots, so here this accepts optionally negative integers; a
	  // segment too long for an int still matches and makes Integer.valueOf throw.
	  return str.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.  
	}
	
	public static String getNoteStationVer(Context context) {
		String noteStationVer = "";
		GlobalSettingsApplication loginInfo;
		try
		{				
			loginInfo = (GlobalSettingsApplication)((Activity) context).getApplication();
		}
		catch (ClassCastException e)
		{
			loginInfo = (GlobalSettingsApplication)((Service) context).getApplication();
		}
		
		// Without loginInfo the empty string is returned; otherwise the version column is read
		// from the settings row of the current setting ID.
		if (loginInfo != null) {
			int settingID = loginInfo.getSettingID();
			
			Cursor settingCur = DBUtilityAP.querySettingsCursor(context, settingID);
			noteStationVer = DBUtilityAP.getFieldText(settingCur, "Settings_NoteStation_Ver");
			settingCur.close();
		}
		
		return noteStationVer;
	}
}
