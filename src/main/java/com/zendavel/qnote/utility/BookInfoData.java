/*
 * Holds one book's row as plain fields with getters and setters. The fields are either filled from
 * a database cursor or start from default markers. The cursor constructor reads only the first row
 * and leaves the cursor open for its caller.
 */
package com.zendavel.qnote.utility;

import android.database.Cursor;

import com.zendavel.qnote.DataBase.DBUtilityAP;

public class BookInfoData {

	private int mBookSID;
	private int mBookCID;
	private String mBookCreator;
	private String mBookCreateTime;
	private String mBookUpdateTime;
	private String mBookName;
	private int mAuthority;
	private int mSettingID;
    int mBookSort;
	/**
	 * These fields are boxed Integers, and their getters unbox them to int.
	 */
	private Integer mBookType;
	private Integer mVer;
	private boolean mIsDefault;
	private boolean mUpdateCheck;
	private boolean mSyncDone;

	
	/**
	 * Numeric fields start at -1 and strings at null, except that book type starts as
	 * BOOK_TYPE_GENERAL.
	 */
	public BookInfoData(){
		mBookSID = -1;
		mBookCID = -1;
		mBookCreator = null;
		mBookCreateTime = null;
		mBookUpdateTime = null;
		mBookName = null;
		mAuthority = -1;
		mSettingID = -1;
		// mUpdateCheck is assigned twice in this constructor, and the later line leaves it true.
		mUpdateCheck = false;
		mBookType = ServerParameter.BOOK_TYPE_GENERAL;
		mBookSort = -1;
		mVer = -1;
		mIsDefault =false;
		mUpdateCheck = true;
		mSyncDone = false;
	}

	public BookInfoData(Cursor bookInfoData){
		// Moving to the first row means only that row is read, whatever the cursor's position was.
		// The column names, including book_setingID as spelled, must match the table.
		bookInfoData.moveToFirst();
		mBookSID = DBUtilityAP.getFieldID(bookInfoData, "sb_id");
		mBookCID = DBUtilityAP.getFieldID(bookInfoData, "cb_id");
		mBookCreator = DBUtilityAP.getFieldText(bookInfoData, "book_creator");
		mBookCreateTime = DBUtilityAP.getFieldText(bookInfoData, "create_time");
		mBookUpdateTime = DBUtilityAP.getFieldText(bookInfoData, "update_time");
		mBookName = DBUtilityAP.getFieldText(bookInfoData, "book_name");
		mAuthority = DBUtilityAP.getFieldID(bookInfoData, "book_authority");
		mSettingID = DBUtilityAP.getFieldID(bookInfoData, "book_setingID");
		mBookType = DBUtilityAP.getFieldID(bookInfoData, "book_type");
		mBookSort = DBUtilityAP.getFieldID(bookInfoData, "book_sort");
		mVer = DBUtilityAP.getFieldID(bookInfoData, "book_ver");
		// Default needs the stored value to be exactly 1, while update check and sync done accept
		// any positive value, so a stored 2 counts for those two but not here.
		mIsDefault = DBUtilityAP.getFieldID(bookInfoData, "book_is_default") == 1 ? true : false;
		mUpdateCheck = DBUtilityAP.getFieldID(bookInfoData, "book_update_check") > 0 ? true : false;
		mSyncDone = DBUtilityAP.getFieldID(bookInfoData, "bk_sync_done") > 0 ? true : false;
	}

	/**
	 * The setters store values as given, with no checks.
	 */
	public void setBookSID(int i_bookSID){
		mBookSID = i_bookSID;
	}
	public void setBookCID(int i_bookCID){
		mBookCID = i_bookCID;
	}
	public void setBookCreator(String i_bookCreator){
		mBookCreator = i_bookCreator;
	}
	public void setBookCreateTime(String i_bookCreateTime) {
		mBookCreateTime = i_bookCreateTime;
	}
	public void setBookUpdateTime(String i_bookUpdateTime){
		mBookUpdateTime = i_bookUpdateTime;
	}
	public void setBookName(String i_bookName){
		mBookName = i_bookName;
	}
	public void setAuthority(int i_authority){
		mAuthority = i_authority;
	}
	public void setSettingID(int i_settingID){
		mSettingID = i_settingID;
	}
	public void setBookType(int i_booktype){
		mBookType = i_booktype;
	}
	public void setBookSort(int i_booksort){
		mBookSort = i_booksort;
	}
	public void setVer(int i_ver){
		mVer = i_ver;
	}
	public void setIsDefault(boolean i_default){
		mIsDefault = i_default;
	}
	public void setUpdateCheck(boolean i_boolean){
		mUpdateCheck = i_boolean;
	}
	public void setSyncDone(boolean i_sync){
		mSyncDone = i_sync;
	}

	public int getBookSID (){
		return mBookSID;
	}
	public int getBookCID (){
		return mBookCID;
	}
	public String getBookCreator (){
		return mBookCreator;
	}
	public String getBookCreateTime (){
		return mBookCreateTime;
	}
	public String getBookUpdateTime (){
		return mBookUpdateTime;
	}
	public String getBookName (){
		return mBookName;
	}
	public int getAuthority (){
		return mAuthority;
	}
	public int getSettingID (){
		return mSettingID;
	}
	public int getBookType(){
		return mBookType;
	}
	public int getBookSort(){
		return mBookSort;
	}
	public int getVer(){
		return mVer;
	}
	public boolean getIsDefault(){
		return mIsDefault;
	}
	public boolean getUpdateCheck(){
		return mUpdateCheck;
	}
	public boolean getSyncDone(){
		return mSyncDone;
	}
}
