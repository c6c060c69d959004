/*
 * Removes the binding between the trial data and a server. It reads the trial setting's ID, clears
 * the SID values of that setting's attachments, books, notes and pages, and then sets the row's
 * Settings_TargetBindNasID to -1.
 */
package com.zendavel.qnote.trial;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zendavel.qnote.DataBase.DBUtilityAP;

public class UnBindProcess {
    
    public static void unBindNas(Context m_context){
        Cursor settingCur = DBUtilityAP.queryTrialSettingsCursor(m_context);
        int trialSettingID = DBUtilityAP.getFieldID(settingCur, "Settings_ID");
        settingCur.close();
        DBUtilityAP.clearAllAttachmentsSID(m_context, trialSettingID);
        DBUtilityAP.clearAllBooksSID(m_context, trialSettingID);
        DBUtilityAP.clearAllNotesSID(m_context, trialSettingID);
        DBUtilityAP.clearAllPagesSID(m_context, trialSettingID);

        ContentValues cv = new ContentValues();
        // -1 is the target value BindNasAsyncTask compares the current setting ID against.
        cv.put("Settings_TargetBindNasID", -1);
        DBUtilityAP.updateSettings(m_context, trialSettingID, cv);
    }
}
