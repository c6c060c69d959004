/*
 * Holds one tag as a mutable record. It is either built with -1, null and false defaults or copied
 * from the first row of a cursor through DBUtilityAP column lookups. The other methods get or set
 * single fields.
 */
package com.zendavel.qnote.utility;

import android.database.Cursor;

import com.zendavel.qnote.DataBase.DBUtilityAP;

public class TagInfoData {
    /**
     * Fields are package-private, so other classes in this package can reach them without the
     * getters.
     */
    int mTagCID;
    int mTagSID;
    String mTagName;
    int mTagPageNumber;
    int mTagSettingID;
    boolean mUpdateCheck;
    int mTagUserID;

    /**
     * Unlike PageInfoData, the update flag starts false here.
     */
    public TagInfoData(){
        mTagCID = -1;
        mTagSID = -1;
        mTagName = null;
        mTagPageNumber = -1;
        mTagSettingID = -1;
        mUpdateCheck = false;
        mTagUserID = -1;
    }

    /**
     * Moves the cursor to its first row and reads only that row. tag_check_update becomes true
     * only when the stored integer is above zero.
     */
    public TagInfoData(Cursor cursor){
        cursor.moveToFirst();
        mTagCID = DBUtilityAP.getFieldID(cursor, "ct_id");
        mTagSID = DBUtilityAP.getFieldID(cursor, "st_id");
        mTagName = DBUtilityAP.getFieldText(cursor, "tag_name");
        mTagPageNumber = DBUtilityAP.getFieldID(cursor, "page_number");
        mTagSettingID = DBUtilityAP.getFieldID(cursor, "tag_setting_id");
        mUpdateCheck = DBUtilityAP.getFieldID(cursor, "tag_check_update")>0?true:false;
        mTagUserID = DBUtilityAP.getFieldID(cursor, "tag_user_id");
    }

    public int getTagCID() {
        return mTagCID;
    }

    public void setTagCID(int mTagCID) {
        this.mTagCID = mTagCID;
    }

    public int getTagSID() {
        return mTagSID;
    }

    public void setTagSID(int mTagSID) {
        this.mTagSID = mTagSID;
    }

    public String getTagName() {
        return mTagName;
    }

    public void setTagName(String mTagName) {
        this.mTagName = mTagName;
    }

    public int getTagPageNumber() {
        return mTagPageNumber;
    }

    public void setTagPageNumber(int mTagPageNumber) {
        this.mTagPageNumber = mTagPageNumber;
    }

    public int getTagSettingID() {
        return mTagSettingID;
    }

    public void setTagSettingID(int mTagSettingID) {
        this.mTagSettingID = mTagSettingID;
    }

    public boolean isUpdateCheck() {
        return mUpdateCheck;
    }

    public void setUpdateCheck(boolean mUpdateCheck) {
        this.mUpdateCheck = mUpdateCheck;
    }

    /**
     * mTagUserID has a getter but no setter, so after construction it changes only through direct
     * package access.
     */
    public int getTagUserID() {
        return mTagUserID;
    }
}
