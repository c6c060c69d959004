/*
 * Holds one note's fields as read from or written to the local database. The no-argument
 * constructor fills defaults for a note not yet stored. The cursor constructor reads the cursor's
 * first row by column name through DBUtilityAP. The rest are plain getters and setters with no
 * checks.
 */
package com.zendavel.qnote.utility;

import android.database.Cursor;

import com.zendavel.qnote.DataBase.DBUtilityAP;

public class NoteInfoData
{
	/**
	 * mNoteSID and mNoteCID hold the sn_id and cn_id columns; both are -1 until set.
	 */
	int mNoteSID;
	int mNoteCID;
	int mBookID;
	String mNoteCreateTime;
	String mNoteUpdateTime;
	String mNoteName;
	String mNoteCreator;
	String mColor;
	int mSettingID;
	int mNoteType;
	int mNoteDefaultPageType;
	int mNoteSort;
	int mNoteVer;
	private boolean mUpdateCheck;
	private boolean mSyncDone;
	private boolean mIsDefault;
	
	public NoteInfoData()
	{
		// -1 marks ids, sort, version and default page type as unset, while times, name and
		// creator stay null.
		mNoteSID = -1;
		mNoteCID = -1;
		mBookID = -1;
		mNoteCreateTime = null;
		mNoteUpdateTime = null;
		mNoteName = null;
		mNoteCreator = null;
		mSettingID = -1;
		// A new note starts with the general note type and the default color, with update checking
		// on and neither default nor sync flags set.
		mNoteType = ServerParameter.NOTE_TYPE_GENERAL;
		mNoteSort = -1;
		mNoteVer = -1;
		mNoteDefaultPageType = -1;
		mColor = "#e25253";
		mUpdateCheck = true;
		mIsDefault = false;
		mSyncDone = false;
	}
	public NoteInfoData(Cursor cur)
	{
		// Always reads the first row, whatever the cursor's position, so the cursor must not be
		// empty; it is not closed here.
		cur.moveToFirst();
		mNoteSID = DBUtilityAP.getFieldID(cur, "sn_id");
		mNoteCID = DBUtilityAP.getFieldID(cur, "cn_id");
		mBookID = DBUtilityAP.getFieldID(cur, "n_bookid");
		mNoteCreateTime = DBUtilityAP.getFieldText(cur, "create_time");
		mNoteUpdateTime = DBUtilityAP.getFieldText(cur, "update_time");
		mNoteName = DBUtilityAP.getFieldText(cur, "note_name");
		mNoteCreator = DBUtilityAP.getFieldText(cur, "creator");
		mSettingID = DBUtilityAP.getFieldID(cur, "n_settingID");
		mNoteType = DBUtilityAP.getFieldID(cur, "note_type");
		mNoteSort = DBUtilityAP.getFieldID(cur, "note_sort");
		mNoteVer = DBUtilityAP.getFieldID(cur, "note_ver");
		mNoteDefaultPageType = DBUtilityAP.getFieldID(cur, "note_default_page_type");
		mColor = DBUtilityAP.getFieldText(cur, "note_color");
		// note_is_default counts only when exactly 1, while the two flags below accept any
		// positive value.
		mIsDefault = (DBUtilityAP.getFieldID(cur, "note_is_default") == 1);
		mUpdateCheck = (DBUtilityAP.getFieldID(cur, "note_update_check") > 0);
		mSyncDone = (DBUtilityAP.getFieldID(cur, "note_sync_done") > 0);
	}
	
	// SET
	public void setNoteSID(int in_nid)
	{
		mNoteSID = in_nid;
	}
	public void setNoteCID(int in_nid)
	{
		mNoteCID = in_nid;
	}
	public void setBookID(int in_bookid)
	{
		mBookID = in_bookid;
	}
	public void setNoteCreator(String in_creator)
	{
		mNoteCreator = in_creator;
	}
	public void setNoteCreateTime(String in_createTime)
	{
		mNoteCreateTime = in_createTime;
	}
	public void setNoteUpdateTime(String in_updateTime)
	{
		mNoteUpdateTime = in_updateTime;
	}
	public void setNoteName(String in_name)
	{
		mNoteName = in_name;
	}
	public void setSettingID(int in_settingID)
	{
		mSettingID = in_settingID;
	}
	public void setNoteType(int in_type)
	{
		mNoteType = in_type;
	}
	public void setNoteDefaultPageType(int in_type)
	{
		mNoteDefaultPageType = in_type;
	}
	public void setNoteSort(int in_sort)
	{
		mNoteSort = in_sort;
	}
	public void setNoteVer(int in_ver)
	{
		mNoteVer = in_ver;
	}
	
	/**
	 * The color is stored as given, with no format check; the default is a #rrggbb string.
	 */
	public void setColor(String color)
	{
		mColor = color;
	}
	public void setIsDefault(boolean isDefault)
	{
		mIsDefault = isDefault;
	}
	public void setUpdateCheck(boolean updateCheck)
	{
		mUpdateCheck = updateCheck;
	}
	public void setSyncDone(boolean syncDone)
	{
		mSyncDone = syncDone;
	}
	
	/**
	 * Getters return the stored values as they are; a note built with the no-argument constructor
	 * and never set reads back -1 ids and null texts.
	 */
	public int getNoteSID()
	{
		return mNoteSID;
	}
	public int getNoteCID()
	{
		return mNoteCID;
	}
	public int getBookID()
	{
		return mBookID;
	}
	public String getNoteCreateTime()
	{
		return mNoteCreateTime;
	}
	public String getNoteUpdateTime()
	{
		return mNoteUpdateTime;
	}
	public String getNoteName()
	{
		return mNoteName;
	}
	public String getNoteCreator()
	{
		return mNoteCreator;
	}
	public int getSettingID()
	{
		return mSettingID;
	}
	public int getNoteType()
	{
		return mNoteType;
	}
	public int getNoteDefaultPageType()
	{
		return mNoteDefaultPageType;
	}
	public int getNoteSort()
	{
		return mNoteSort;
	}
	public int getNoteVer()
	{
		return mNoteVer;
	}
	
	public String getColor()
	{
		return mColor;
	}
	public boolean getIsDefault()
	{
		return mIsDefault;
	}
	public boolean getUpdateCheck()
	{
		return mUpdateCheck;
	}
	public boolean getSyncDone()
	{
		return mSyncDone;
	}
}
