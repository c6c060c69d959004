/*
 * Reads and writes int, String and string-set values in one shared preferences file named by
 * PACKAGE_KEY, opened with mode 0 (private). Every method first looks up the application object
 * through getLoginInfo. The Context passed in must therefore be an Activity or a Service, or a
 * ClassCastException escapes. Keys are stored exactly as the caller gives them.
 */
package com.zendavel.qnote.settings;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;

import com.zendavel.qnote.GlobalSettingsApplication;

import java.util.HashSet;

public class PreferencesUtility {
	
	public static final String PACKAGE_KEY = "com.zendavel.qnote";
	
	/**
	 * Tries the Activity cast first and falls back to Service on ClassCastException. A failing
	 * second cast is not caught.
	 */
	private static GlobalSettingsApplication getLoginInfo(Context m_context) {
		GlobalSettingsApplication loginInfo = null;
		try {
			loginInfo = (GlobalSettingsApplication) ((Activity) m_context).getApplication();
		} catch (ClassCastException e) {
			loginInfo = (GlobalSettingsApplication) ((Service) m_context).getApplication();
		}
		
		return loginInfo;
	}
	
	public static void saveToPreferences(Context m_context, String keyName, int value)
	{
	    String.valueOf(getLoginInfo(m_context).getSettingID());
	    SharedPreferences sharedPreferences = m_context.getSharedPreferences(PACKAGE_KEY, 0);
	    SharedPreferences.Editor editor = sharedPreferences.edit();
	    editor.putInt(keyName, value);
	    // apply() updates the in-memory preferences at once and writes to disk asynchronously. A
	    // read right after sees the new value, but the disk write may not have finished yet.
	    editor.apply();
	}

	public static void saveToPreferences(Context m_context, String keyName, String value)
	{
	    String.valueOf(getLoginInfo(m_context).getSettingID());
	    SharedPreferences sharedPreferences = m_context.getSharedPreferences(PACKAGE_KEY, 0);
	    SharedPreferences.Editor editor = sharedPreferences.edit();
	    editor.putString(keyName, value);
	    editor.apply();
	}
	
	public static void saveToPreferences(Context m_context, String keyName, HashSet<String> value)
	{
	    String.valueOf(getLoginInfo(m_context).getSettingID());
	    SharedPreferences sharedPreferences = m_context.getSharedPreferences(PACKAGE_KEY, 0);
	    SharedPreferences.Editor editor = sharedPreferences.edit();
	    editor.putStringSet(keyName, value);
	    editor.apply();
	}

	/**
	 * Returns defValue when the key is absent. A key stored with a non-String type makes getString
	 * throw ClassCastException.
	 */
	public static String readFromPreferences(Context m_context, String keyName, String defValue)
	{
        String.valueOf(getLoginInfo(m_context).getSettingID());
        SharedPreferences sharedPreferences = m_context.getSharedPreferences(PACKAGE_KEY, 0);
        String folderPath = sharedPreferences.getString(keyName, defValue);
        return folderPath;
	}
	
	public static int readFromPreferences(Context m_context, String keyName, int defValue)
	{
	    String.valueOf(getLoginInfo(m_context).getSettingID());
	    SharedPreferences sharedPreferences = m_context.getSharedPreferences(PACKAGE_KEY, 0);
	    return sharedPreferences.getInt(keyName, defValue);
	}
	
	/**
	 * Returns null, not an empty set, when the key has never been saved, so callers must check for
	 * null.
	 */
	public static HashSet<String> readFromPreferences(Context m_context, String keyName)
	{
		String.valueOf(getLoginInfo(m_context).getSettingID());
	    SharedPreferences sharedPreferences = m_context.getSharedPreferences(PACKAGE_KEY, 0);
	    HashSet<String> folderPath = (HashSet<String>) sharedPreferences.getStringSet(keyName, null);
	    return folderPath;
	}
	
}
