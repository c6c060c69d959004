/*
 * Creates the app's SQLite schema. TABLES holds one "Name (columns)" definition per table, and
 * onCreate runs each as "CREATE TABLE IF NOT EXISTS" plus that definition. onUpgrade logs the
 * version change and calls onCreate again. As a result, an upgrade only adds tables that do not
 * exist yet, and a table that already exists keeps its columns even if its entry here gains new
 * ones.
 */
package com.zendavel.qnote.DataBase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * The app's SQLite database behind QNoteProvider: one table per provider URI. Ids, flags, sorts,
 * versions and times are INTEGER, so times stored as text still compare and sort as numbers;
 * names, contents and URLs are TEXT. Server ids start at -1 (not uploaded), flags at 0, and
 * Settings_TrialVersion at 0, since the account queries select rows with
 * "Settings_TrialVersion <> 1".
 */
public class QNoteDB extends SQLiteOpenHelper {

	/**
	 * The file name SQLiteOpenHelper opens or creates in the app's database directory, so changing
	 * it starts an empty database beside the old one.
	 */
	private static final String DATABASE_NAME = "QNote.db";
	/**
	 * SQLiteOpenHelper calls onUpgrade when the stored version is lower than this value, so
	 * raising it is what makes onUpgrade run on installed databases.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Each entry omits the CREATE keyword because onCreate adds it; a new table is one more string
	 * in the same form. AUTOINCREMENT on each INTEGER PRIMARY KEY keeps SQLite from reusing the id
	 * of a deleted row. Settings_TargetBindNasID starts at -1 and receives a NAS's Settings_ID
	 * after a bind. Settings_last_sync_time starts as the text '0'.
	 */
	private static final String[] TABLES = {
		"Settings (Settings_ID INTEGER PRIMARY KEY AUTOINCREMENT, Settings_Current_User INTEGER DEFAULT 0,"
			+ " Settings_NAS_Name TEXT, Settings_IP TEXT, Settings_User_Name TEXT, Settings_PWD TEXT,"
			+ " Settings_RememberPwd TEXT, Settings_PORT TEXT, Settings_WebPort TEXT, Settings_UseSSL TEXT,"
			+ " Settings_NasAuthSid TEXT, Settings_Server_ID TEXT, Settings_TrialVersion INTEGER DEFAULT 0,"
			+ " Settings_TargetBindNasID INTEGER DEFAULT -1, Settings_last_sync_time TEXT DEFAULT '0',"
			+ " Settings_NoteStation_Ver TEXT, Settings_LastMotifyTime TEXT, Settings_Local_IP TEXT, Settings_DDNS TEXT,"
			+ " Settings_MyCloudNas TEXT, Settings_External_IP TEXT, Settings_PORT_KeyInByUser TEXT,"
			+ " Settings_WEBPORT_KeyInByUser TEXT, Settings_Default_PORT TEXT, Settings_Default_PORT_SSL TEXT,"
			+ " Settings_Default_WEBPORT TEXT, Settings_Default_WEBPORT_SSL TEXT, Settings_Nas_ModelName TEXT,"
			+ " Settings_Detect_Port_Auto INTEGER DEFAULT 0, Settings_Internal_Port TEXT, Settings_External_Port TEXT,"
			+ " Settings_Used_Port_ByHost INTEGER DEFAULT 0, Settings_LastConnectAddr TEXT, Settings_LastConnectPort TEXT,"
			+ " Settings_LastConnectType INTEGER DEFAULT 0, Settings_LoginFirst INTEGER DEFAULT 0,"
			+ " Settings_RememberLoginFirst INTEGER DEFAULT 0)",
		"BookTable (cb_id INTEGER PRIMARY KEY AUTOINCREMENT, sb_id INTEGER DEFAULT -1, book_name TEXT, book_creator TEXT,"
			+ " create_time INTEGER, update_time INTEGER, book_authority INTEGER DEFAULT 0, book_setingID INTEGER,"
			+ " book_type INTEGER, book_sort INTEGER DEFAULT 0, book_ver INTEGER DEFAULT 0, book_is_default INTEGER DEFAULT 0,"
			+ " book_update_check INTEGER DEFAULT 0, bk_sync_done INTEGER DEFAULT 0)",
		"NoteTable (cn_id INTEGER PRIMARY KEY AUTOINCREMENT, sn_id INTEGER DEFAULT -1, note_name TEXT, creator TEXT,"
			+ " create_time INTEGER, update_time INTEGER, n_bookid INTEGER, n_settingID INTEGER, note_type INTEGER,"
			+ " note_default_page_type INTEGER, note_sort INTEGER DEFAULT 0, note_ver INTEGER DEFAULT 0, note_color TEXT,"
			+ " note_is_default INTEGER DEFAULT 0, note_update_check INTEGER DEFAULT 0, note_sync_done INTEGER DEFAULT 0)",
		"PageTable (cp_id INTEGER PRIMARY KEY AUTOINCREMENT, sp_id INTEGER DEFAULT -1, p_content TEXT, p_noteid INTEGER,"
			+ " p_bookid INTEGER, page_name TEXT, p_create_time INTEGER, p_update_time INTEGER, p_last_read_time INTEGER,"
			+ " p_attribute INTEGER, p_settingID INTEGER, p_cover_url TEXT, p_img_loc TEXT, p_type INTEGER,"
			+ " p_sort INTEGER DEFAULT 0, p_ver INTEGER DEFAULT 0, p_app_type INTEGER DEFAULT 0, p_summary TEXT,"
			+ " p_update_check INTEGER DEFAULT 0, p_sync_done INTEGER DEFAULT 0, p_public_link TEXT,"
			+ " p_page_update INTEGER DEFAULT 0, p_encrypt INTEGER DEFAULT 0, p_encrypt_code TEXT, p_encrypt_code_md5 TEXT)",
		"PageAttached (ca_id INTEGER PRIMARY KEY AUTOINCREMENT, sa_id TEXT, file_name TEXT, file_size INTEGER, ext TEXT,"
			+ " file_time INTEGER, mime TEXT, type INTEGER, file_url TEXT, page_id INTEGER, file_check_update INTEGER DEFAULT 0)",
		"Tag (ct_id INTEGER PRIMARY KEY AUTOINCREMENT, st_id INTEGER DEFAULT -1, tag_name TEXT, page_number INTEGER DEFAULT 0,"
			+ " tag_setting_id INTEGER, tag_check_update INTEGER DEFAULT 0, tag_user_id INTEGER)",
		"PageTagMap (id INTEGER PRIMARY KEY AUTOINCREMENT, page_id INTEGER, tag_id INTEGER)",
		"SyncMeta (sync_id INTEGER PRIMARY KEY AUTOINCREMENT, sync_client_id TEXT, sync_server_id TEXT, sync_action INTEGER,"
			+ " sync_ext1 INTEGER, sync_ext2 INTEGER, sync_ext3 TEXT, sync_is_sync INTEGER DEFAULT 0)",
		"ShareMember (id INTEGER PRIMARY KEY AUTOINCREMENT, share_member_name TEXT, share_uid INTEGER, share_setting_id INTEGER)",
		"CoAuthor (coAuthor_id INTEGER PRIMARY KEY AUTOINCREMENT, coAuthor_book_id INTEGER, coAuthor_uid INTEGER,"
			+ " coAuthor_share_type INTEGER)",
		"ScheduleTable (id INTEGER PRIMARY KEY AUTOINCREMENT, pageid INTEGER, starttime INTEGER, endtime INTEGER,"
			+ " descript TEXT, c_calendar_id TEXT, c_all_day INTEGER DEFAULT 0, c_check_update INTEGER DEFAULT 0)",
		"TodoListTable (todo_id INTEGER PRIMARY KEY AUTOINCREMENT, todo_page_id INTEGER, todo_description TEXT,"
			+ " todo_is_complete INTEGER DEFAULT 0, todo_start_time INTEGER, todo_end_time INTEGER, todo_task_id TEXT,"
			+ " todo_check_update INTEGER DEFAULT 0)",
		"ImgCacheTable (id INTEGER PRIMARY KEY AUTOINCREMENT, img_cache_page_id INTEGER, img_cache_url TEXT,"
			+ " img_cache_file TEXT, img_cache_time INTEGER)",
		"Member (_id INTEGER PRIMARY KEY AUTOINCREMENT)",
		"DeviceData (_id INTEGER PRIMARY KEY AUTOINCREMENT)",
	};

	/**
	 * The null cursor factory makes queries return SQLite's default cursors.
	 */
	public QNoteDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets this loop run on a database that already has some or all of the
		// tables without failing, which onUpgrade depends on.
		for (String table : TABLES) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + table);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the versions are logged; no data is migrated or dropped here.
		Log.d("QNoteDB", "upgrade " + oldVersion + " -> " + newVersion);
		// Reuses the create step, so the only effect of an upgrade is adding missing tables.
		onCreate(db);
	}
}
