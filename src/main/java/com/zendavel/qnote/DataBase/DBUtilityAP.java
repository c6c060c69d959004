/*
 * Static helpers that read and write the app's local tables (settings, books, notes, pages, tags,
 * tag maps, attachments, to-do items, schedule entries, co-authors, share members, sync metadata
 * and image cache) through the Context's ContentResolver and the QNoteProvider URIs. Many reads
 * build a complete SQL statement, append it to QNoteProvider.uriRawQuery and pass the parsed URI
 * to query(). Others pass a selection string, and sometimes bound arguments, to a table URI. Many
 * writes take a bNotify flag that picks between a table URI and its _NoNotify twin. Rows are keyed
 * by client ids (cb_id, cn_id, cp_id), carry server ids (sb_id, sn_id, sp_id) and are scoped by a
 * setting id, so the multi-table deletes remove child rows before the parent rows their subqueries
 * join on. Cursors that are returned stay open and must be closed by the caller.
 */
package com.zendavel.qnote.DataBase;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.zendavel.qnote.todolist.TodoItem;
import com.zendavel.qnote.utility.BookInfoData;
import com.zendavel.qnote.utility.MD5Enc;
import com.zendavel.qnote.utility.NoteInfoData;
import com.zendavel.qnote.utility.PageInfoData;
import com.zendavel.qnote.utility.Parameter;
import com.zendavel.qnote.utility.TagInfoData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Holds no instance state, only static members. Every method gets its ContentResolver from the
 * Context it is passed, so no database handle or cursor is kept between calls. Ids are spliced
 * into SQL text as numbers; free text is escaped with sqliteEscape or passed as a bound selection
 * argument.
 */
@SuppressLint("UseSparseArrays")
public class DBUtilityAP {
	public static String htmlPageStr = "<body><p>test</p><ol><li>qwer</li><li>qwer<ol><li>qwerqwer122</li><li>122ssdd</li></ol></li></ol><ul><li>12sas<em><strong>d33e</strong></em><ul><li><em><strong>sdvsdvsd</strong></em></li><li><em><strong>sdvsd</strong></em>vdsv</li></ul></li></ul></body>";
	
	/**
	 * Writes every row of eight tables (pages, notes, books, sync metadata, schedule, to-do list,
	 * attachments and image cache) to the debug log under the tag seeDB. Each table is queried
	 * with all columns. While on the first row, every column name is logged once, and each row is
	 * then logged as its values joined with "; ". An empty table logs only its banner, because
	 * isAfterLast is already true right after moveToFirst. A null cursor skips the table.
	 */
	public static void seeDB(Context Context_T){
		ContentResolver cr = Context_T.getContentResolver();
        Cursor curTaskInfo = cr.query(QNoteProvider.uriPageTable, null, null, null,null);
        
        String logFlag="seeDB";
        Log.d(logFlag,"================================  \n");
        Log.d(logFlag,"============Page================  \n");
        Log.d(logFlag,"================================  \n");
        
        if(curTaskInfo != null) {
    		curTaskInfo.moveToFirst();
    		while (!curTaskInfo.isAfterLast()){
    			String printLog = "";
    			for(String str : curTaskInfo.getColumnNames()){
    				if (curTaskInfo.isFirst())
    					Log.d(logFlag,"PageTable ~ " + "Table:"+ str + "\n");
    				// getString returns the text form of numeric columns. A NULL column gives
    				// null, which string concatenation writes as the word null.
    				printLog += "; "+curTaskInfo.getString(curTaskInfo.getColumnIndex(str));
    			}
    			Log.d(logFlag,"PageTable ~ " + printLog + "\n");
    			Log.d(logFlag,"===============================  \n");
    			curTaskInfo.moveToNext();
    		}
    		// The cursor is closed before the variable is reused for the next table's query.
    		curTaskInfo.close();
    	}
        
        // The same dump repeats for each remaining table; only the URI, the banner and the log
        // prefix change.
        curTaskInfo = cr.query(QNoteProvider.uriNoteTable, null, null, null,null);
        Log.d(logFlag,"================================  \n");
        Log.d(logFlag,"============uriNoteTable================  \n");
        Log.d(logFlag,"================================  \n");
        if(curTaskInfo != null) {
    		curTaskInfo.moveToFirst();
    		while (!curTaskInfo.isAfterLast()){
    			String printLog = "";
    			for(String str : curTaskInfo.getColumnNames()){
    				if (curTaskInfo.isFirst())
    					Log.d(logFlag,"QNote ~ " + "Table:"+ str + "\n");
    				printLog += "; "+curTaskInfo.getString(curTaskInfo.getColumnIndex(str));
    			}
    			Log.d(logFlag,"QNote ~ " + printLog + "\n");
    			Log.d(logFlag,"===============================  \n");
    			curTaskInfo.moveToNext();
    		}
    		curTaskInfo.close();
    	}
        curTaskInfo = cr.query(QNoteProvider.uriBookTable, null, null, null,null);
        Log.d(logFlag,"================================  \n");
        Log.d(logFlag,"============uriBookTable================  \n");
        Log.d(logFlag,"================================  \n");
        if(curTaskInfo != null) {
    		curTaskInfo.moveToFirst();
    		while (!curTaskInfo.isAfterLast()){
    			String printLog = "";
    			for(String str : curTaskInfo.getColumnNames()){
    				if (curTaskInfo.isFirst())
    					Log.d(logFlag,"QBook ~ " + "Table:"+ str + "\n");
    				printLog += "; "+curTaskInfo.getString(curTaskInfo.getColumnIndex(str));
    			}
    			Log.d(logFlag,"QBote ~ " + printLog + "\n");
    			Log.d(logFlag,"===============================  \n");
    			curTaskInfo.moveToNext();
    		}
    		curTaskInfo.close();
    	}
        
        curTaskInfo = cr.query(QNoteProvider.uriSyncMeta, null, null, null,null);
        Log.d(logFlag,"================================  \n");
        Log.d(logFlag,"============uriSyncMeta================  \n");
        Log.d(logFlag,"================================  \n");
        if(curTaskInfo != null) {
    		curTaskInfo.moveToFirst();
    		while (!curTaskInfo.isAfterLast()){
    			String printLog = "";
    			for(String str : curTaskInfo.getColumnNames()){
    				if (curTaskInfo.isFirst())
    					Log.d(logFlag,"uriSyncMeta ~ " + "Table:"+ str + "\n");
    				printLog += "; "+curTaskInfo.getString(curTaskInfo.getColumnIndex(str));
    			}
    			Log.d(logFlag,"uriSyncMeta ~ " + printLog + "\n");
    			Log.d(logFlag,"===============================  \n");
    			curTaskInfo.moveToNext();
    		}
    		curTaskInfo.close();
    	}
        
        curTaskInfo = cr.query(QNoteProvider.uriSchedule, null, null, null,null);
        Log.d(logFlag,"================================  \n");
        Log.d(logFlag,"============uriSchedule================  \n");
        Log.d(logFlag,"================================  \n");
        if(curTaskInfo != null) {
    		curTaskInfo.moveToFirst();
    		while (!curTaskInfo.isAfterLast()){
    			String printLog = "";
    			for(String str : curTaskInfo.getColumnNames()){
    				if (curTaskInfo.isFirst())
    					Log.d(logFlag,"uriSchedule ~ " + "Table:"+ str + "\n");
    				printLog += "; "+curTaskInfo.getString(curTaskInfo.getColumnIndex(str));
    			}
    			Log.d(logFlag,"uriSchedule ~ " + printLog + "\n");
    			Log.d(logFlag,"===============================  \n");
    			curTaskInfo.moveToNext();
    		}
    		curTaskInfo.close();
    	}
        
        curTaskInfo = cr.query(QNoteProvider.uriTodoList, null, null, null,null);
        Log.d(logFlag,"================================  \n");
        Log.d(logFlag,"============uriTodoList================  \n");
        Log.d(logFlag,"================================  \n");
        if(curTaskInfo != null) {
    		curTaskInfo.moveToFirst();
    		while (!curTaskInfo.isAfterLast()){
    			String printLog = "";
    			for(String str : curTaskInfo.getColumnNames()){
    				if (curTaskInfo.isFirst())
    					Log.d(logFlag,"uriTodoList ~ " + "Table:"+ str + "\n");
    				printLog += "; "+curTaskInfo.getString(curTaskInfo.getColumnIndex(str));
    			}
    			Log.d(logFlag,"uriTodoList ~ " + printLog + "\n");
    			Log.d(logFlag,"===============================  \n");
    			curTaskInfo.moveToNext();
    		}
    		curTaskInfo.close();
    	}
        
        curTaskInfo = cr.query(QNoteProvider.uriPageAttached, null, null, null,null);
        Log.d(logFlag,"================================  \n");
        Log.d(logFlag,"============uriPageAttached================  \n");
        Log.d(logFlag,"================================  \n");
        if(curTaskInfo != null) {
    		curTaskInfo.moveToFirst();
    		while (!curTaskInfo.isAfterLast()){
    			String printLog = "";
    			for(String str : curTaskInfo.getColumnNames()){
    				if (curTaskInfo.isFirst())
    					Log.d(logFlag,"uriPageAttached ~ " + "Table:"+ str + "\n");
    				printLog += "; "+curTaskInfo.getString(curTaskInfo.getColumnIndex(str));
    			}
    			Log.d(logFlag,"uriPageAttached ~ " + printLog + "\n");
    			Log.d(logFlag,"===============================  \n");
    			curTaskInfo.moveToNext();
    		}
    		curTaskInfo.close();
    	}
        
        curTaskInfo = cr.query(QNoteProvider.uriImgCache, null, null, null,null);
        Log.d(logFlag,"================================  \n");
        Log.d(logFlag,"============uriImgCache================  \n");
        Log.d(logFlag,"================================  \n");
        if(curTaskInfo != null) {
    		curTaskInfo.moveToFirst();
    		while (!curTaskInfo.isAfterLast()){
    			String printLog = "";
    			for(String str : curTaskInfo.getColumnNames()){
    				if (curTaskInfo.isFirst())
    					Log.d(logFlag,"uriImgCache ~ " + "Table:"+ str + "\n");
    				printLog += "; "+curTaskInfo.getString(curTaskInfo.getColumnIndex(str));
    			}
    			Log.d(logFlag,"uriImgCache ~ " + printLog + "\n");
    			Log.d(logFlag,"===============================  \n");
    			curTaskInfo.moveToNext();
    		}
    		curTaskInfo.close();
    	}
	}
	
	/* Insert data */
	public static long insertPage(Context context,PageInfoData pgInfo , boolean bNotify)
	{
		// Copies every PageInfoData field into one ContentValues row and inserts it into the page
		// table. It returns the new row id that ContentUris.parseId reads from the last path
		// segment of the URI that insert() gives back. The cp_id column is not set here, so the
		// client id comes from the insert itself.
		Log.d("TEST_SAVE", "[DBUtilityAP] - inside insertPage");
		Uri uri, url;
		// When bNotify is true the insert goes to uriPageTable; when it is false it goes to
		// uriPageTable_NoNotify. The same two-way choice appears in the other insert and update
		// methods that take bNotify.
		if(bNotify){
			url = QNoteProvider.uriPageTable;
		}
		else{
			url = QNoteProvider.uriPageTable_NoNotify;
		}
		long SU_Id = -1;
    	ContentValues cv = new ContentValues();
    	if(cv != null)
    	{
    		cv.put("sp_id", pgInfo.getServerPageID());
    		cv.put("p_content", pgInfo.getPageContent());
    		cv.put("p_noteid", pgInfo.getNoteID());
    		cv.put("p_bookid", pgInfo.getBookID());
    		cv.put("page_name", pgInfo.getPageName());
    		cv.put("p_create_time", pgInfo.getCreateTime());   		
    		cv.put("p_update_time", pgInfo.getUpdateTime());
    		cv.put("p_last_read_time", pgInfo.getLastReadTime());
    		cv.put("p_attribute", pgInfo.getPageAttribute());
    		cv.put("p_settingID", pgInfo.getSettingID());
    		cv.put("p_cover_url", pgInfo.getCoverUrl());
    		cv.put("p_type", pgInfo.getPageType());
    		cv.put("p_sort", pgInfo.getPageSort());
    		cv.put("p_ver", pgInfo.getVer());
    		cv.put("p_app_type", pgInfo.getAppTtpe());
    		cv.put("p_summary", pgInfo.getSummary());
    		// Booleans are stored as 1 or 0. Selections elsewhere, such as p_update_check=0 and
    		// p_sync_done<= 0, compare against these integers.
    		cv.put("p_update_check", pgInfo.getUpdateCheck()?1:0);
    		cv.put("p_sync_done", pgInfo.getSyncDone()?1:0);
    		cv.put("p_public_link", pgInfo.getPublicLink());
    		cv.put("p_page_update", pgInfo.getPageUpdate()?1:0);
    		cv.put("p_encrypt", pgInfo.getEncrypt());
    		
    		// The MD5 column is only put when a digest is present. With a null digest no value is
    		// supplied for p_encrypt_code_md5 in this insert.
    		if(pgInfo.getEncrypt_code_MD5() != null){
    			cv.put("p_encrypt_code_md5", pgInfo.getEncrypt_code_MD5());
    		}
    		
    		uri = context.getContentResolver().insert(url, cv);
    		// If the returned URI's last segment is not a number, parseId throws
    		// NumberFormatException.
    		SU_Id = ContentUris.parseId(uri);
    	}
		return SU_Id;
	}
	
	public static long insertNoteTable(Context context,NoteInfoData ntInfo , boolean bNotify)
	{
		// Inserts one note row built from NoteInfoData, with its book id, setting id, sort value
		// and 1/0 flags. It returns the row id parsed from the inserted URI. The cn_id column is
		// not set, so the client id comes from the insert.
		Log.d("TEST_SAVE", "[DBUtilityAP] - inside insertNoteTable");
		Uri uri, url;
		if(bNotify){
			url = QNoteProvider.uriNoteTable;
		}
		else{
			url = QNoteProvider.uriNoteTable_NoNotify;
		}
		long SU_Id = -1;
		ContentValues cv = new ContentValues();
    	if(cv != null)
    	{
    		cv.put("sn_id", ntInfo.getNoteSID());
    		cv.put("note_name", ntInfo.getNoteName());
    		cv.put("creator", ntInfo.getNoteCreator());
    		cv.put("create_time", ntInfo.getNoteCreateTime());   		
    		cv.put("update_time", ntInfo.getNoteUpdateTime());
    		cv.put("n_bookid", ntInfo.getBookID());
    		cv.put("n_settingID", ntInfo.getSettingID());
    		cv.put("note_type", ntInfo.getNoteType());
    		cv.put("note_default_page_type", ntInfo.getNoteDefaultPageType());
    		cv.put("note_sort", ntInfo.getNoteSort());
    		cv.put("note_ver", ntInfo.getNoteVer());
    		cv.put("note_color", ntInfo.getColor());
    		cv.put("note_is_default", ntInfo.getIsDefault()?1:0);
    		cv.put("note_update_check", ntInfo.getUpdateCheck()?1:0);
    		cv.put("note_sync_done", ntInfo.getSyncDone()?1:0);
    		uri = context.getContentResolver().insert(url, cv);
    		SU_Id = ContentUris.parseId(uri);
    	}
		return SU_Id;
	}
	
	public static long insertBookTable(Context context,BookInfoData bkInfo , boolean bNotify)
	{
		// Inserts one book row built from BookInfoData and returns the row id parsed from the
		// inserted URI. The setting id goes into the column spelled book_setingID, which is the
		// name every book query in this class filters on. The cb_id column is not set.
		Log.d("TEST_SAVE", "[DBUtilityAP] - inside insertBookTable");
		Uri uri, url;
		if(bNotify){
			url = QNoteProvider.uriBookTable;
		}
		else{
			url = QNoteProvider.uriBookTable_NoNotify;
		}
		long SU_Id = -1;
		ContentValues cv = new ContentValues();
    	if(cv != null)
    	{
    		cv.put("sb_id", bkInfo.getBookSID());
    		cv.put("book_name", bkInfo.getBookName());
    		cv.put("book_creator", bkInfo.getBookCreator());
    		cv.put("create_time", bkInfo.getBookCreateTime());   		
    		cv.put("update_time", bkInfo.getBookUpdateTime());
    		cv.put("book_authority", bkInfo.getAuthority());
    		cv.put("book_setingID", bkInfo.getSettingID());
    		cv.put("book_type",bkInfo.getBookType());
    		cv.put("book_sort", bkInfo.getBookSort());
    		cv.put("book_ver", bkInfo.getVer());
    		cv.put("book_is_default", bkInfo.getIsDefault() ? 1 : 0);
    		cv.put("book_update_check", bkInfo.getUpdateCheck() ? 1 : 0);
    		cv.put("bk_sync_done", bkInfo.getSyncDone()?1:0);
    		uri = context.getContentResolver().insert(url, cv);
    		SU_Id = ContentUris.parseId(uri);
    		// Logs the new book row id under the tag SU_Id.
    		Log.d("SU_Id", SU_Id+"");
    	}
		return SU_Id;
	}
	
	public static void insertAttach(Context context,ContentValues cv)
	{
		// Inserts a caller-built attachment row through the non-notifying attachment URI. No id is
		// returned, so callers that need the new ca_id must query it back.
		Log.d("TEST_SAVE", "[DBUtilityAP] - inside insertAttach");
    	context.getContentResolver().insert(QNoteProvider.uriPageAttached_NoNotify, cv);										
	}
	
	public static long insertSettings(Context context,ContentValues cv)
	{
		Log.d("TEST_SAVE", "[DBUtilityAP] - inside insertSettings");
		// Inserts a caller-built settings row and returns its id parsed from the returned URI.
		Uri uri = context.getContentResolver().insert(QNoteProvider.uriSettings, cv);										
		return ContentUris.parseId(uri);
	}
	
	public static long insertSyncTable(Context context,ContentValues cv)
	{
		Log.d("TEST_SAVE", "[DBUtilityAP] - inside insertSyncTable");
		// Inserts a caller-built sync metadata row. Rows added here are what querySyncData,
		// queryAllNonSyncData and the deleteSyncMeta methods later select.
		Uri uri = context.getContentResolver().insert(QNoteProvider.uriSyncMeta, cv);										
		return ContentUris.parseId(uri);
	}
	
	public static long insertTag(Context context,ContentValues cv)
	{
		Log.d("TEST_SAVE", "[DBUtilityAP] - inside insertTag");
		// Inserts a tag row through the non-notifying tag URI and returns the new id. Per-page
		// links are added separately with insertTagMap.
		Uri uri = context.getContentResolver().insert(QNoteProvider.uriTag_NoNotify, cv);										
		return ContentUris.parseId(uri);
	}
	
	/**
	 * Links a page (client cp_id) to a tag (client ct_id) by adding one PageTagMap row. Nothing
	 * here checks for an existing link, so the same pair can be inserted twice.
	 */
	public static long insertTagMap(Context context,int tagId ,int pageId)
	{
		Log.d("TEST_SAVE", "[DBUtilityAP] - inside insertTagMap");
		ContentValues cv = new ContentValues();
		cv.put("page_id", pageId);
		cv.put("tag_id", tagId);
		Uri uri = context.getContentResolver().insert(QNoteProvider.uriPageTagMap_NoNotify, cv);										
		return ContentUris.parseId(uri);
	}
	
	/**
	 * Records that a user has a share type on a book by adding one CoAuthor row. updateCoAuthor
	 * changes the type of an existing pair, and deleteCoAuthor removes it.
	 */
	public static long insertCoAuthor(Context context, int bookId ,int uid, int shareType)
	{
		Log.d("TEST_SAVE", "[DBUtilityAP] - inside insertCoAuthor");
		ContentValues cv = new ContentValues();
		cv.put("coAuthor_book_id", bookId);
		cv.put("coAuthor_uid", uid);
		cv.put("coAuthor_share_type", shareType);
		Uri uri = context.getContentResolver().insert(QNoteProvider.uriCoAuthor, cv);										
		return ContentUris.parseId(uri);
	}
	
	public static long insertImgCache(Context context,ContentValues cv)
	{
		Log.d("TEST_SAVE", "[DBUtilityAP] - inside insertImgCache");
		// Inserts an image cache row without notification and returns the new id. The row can
		// later be found by URL or by file through queryImgCacheByURL and queryImgCacheByFile.
		Uri uri = context.getContentResolver().insert(QNoteProvider.uriImgCache_NoNotify, cv);										
		return ContentUris.parseId(uri);
	}
	 
	/**
	 * The bulk inserts pass the whole ContentValues array to the provider in one call and return
	 * the number of rows that bulkInsert reports.
	 */
	public static int bulkInsertShareMember(Context context, ContentValues[] values)
	{
		return context.getContentResolver().bulkInsert(QNoteProvider.uriShareMember, values);
	}
	
	public static int bulkInsertCoAuthor(Context context, ContentValues[] values)
	{
		return context.getContentResolver().bulkInsert(QNoteProvider.uriCoAuthor, values);
	}
	
	public static int bulkInsertTag(Context context, ContentValues[] values)
	{
		Log.d("TEST_SAVE", "[DBUtilityAP] - inside bulkInsertTag");
		return context.getContentResolver().bulkInsert(QNoteProvider.uriTag, values);
	}
	
	public static int bulkInsertCalendar(Context context, ContentValues[] values)
	{
		return context.getContentResolver().bulkInsert(QNoteProvider.uriSchedule, values);
	}
	
	/**
	 * Inserts one schedule row, notifying or not depending on bNotify, and returns the id parsed
	 * from the inserted URI.
	 */
	public static long insertCalendar(Context context,ContentValues cv, boolean bNotify)
	{
		Uri uri;
		if(bNotify){
			uri = QNoteProvider.uriSchedule;
		}
		else{
			uri = QNoteProvider.uriSchedule_NoNotify;
		}
		Uri url = context.getContentResolver().insert(uri, cv);										
		return ContentUris.parseId(url);
	}
	
	/* Query data from table  */
	public static long queryLastSyncTime(Context context, int settingID)
	{
		// Returns the setting's last sync time. updateLastSyncTime stores it as text, so it is
		// parsed back with Long.parseLong. The result is 0 when no row matches or the column is
		// NULL. getFieldText keeps the last matching row. A stored value that is not a decimal
		// long makes parseLong throw NumberFormatException.
		long time = 0;
		String query = "SELECT Settings_last_sync_time FROM Settings where Settings_ID=" + settingID;
		Uri one_settings_uri=Uri.parse(QNoteProvider.uriRawQuery+query);
		Cursor cursor = context.getContentResolver().query(one_settings_uri, null, null, null, null);
		if(cursor != null && cursor.getCount() > 0)
		{
			String timeStr = getFieldText(cursor, "Settings_last_sync_time");
			if(timeStr != null)
				time = Long.parseLong(timeStr);
		}
		cursor.close();
		return time;
	}
	
	/**
	 * Returns the server page id (sp_id) for a client page id, or -1 when no row has that cp_id.
	 * The loop overwrites sid on every row, so if there were several rows the last one would win.
	 * An sp_id column that is NULL is read by getInt as 0.
	 */
	public static int queryServerPageId(Context context, int cId)
	{
		String query = "SELECT * FROM PageTable where cp_id=" + cId;
		Uri query_data=Uri.parse(QNoteProvider.uriRawQuery+query);
		Cursor cursor = context.getContentResolver().query(query_data, null, null, null, null);
		int sid = -1;
		 if (cursor.moveToFirst()) {
		        do {
		        	Log.d("serverId", "cursor.getColumnIndex(QNoteDB.FIELD_sp_id) = "+cursor.getColumnIndex("sp_id"));
		        	sid =  cursor.getInt(cursor.getColumnIndex("sp_id"));
		        	Log.d("serverId", "sid = "+sid);
		        } while(cursor.moveToNext());
		    }
		cursor.close();
		return sid;
	}
	
	public static Cursor queryAllSettingsCursor(Context context)
	{
		// Lists every non-trial setting, with the most recently modified first. datetime() parses
		// Settings_LastMotifyTime, which updateSettingsMotifyTime writes in the yyyy-MM-dd
		// HH:mm:ss form that SQLite's datetime accepts.
		String sql = "SELECT *  from Settings where Settings_TrialVersion <>1 order by datetime(Settings_LastMotifyTime) DESC";
		Log.d("queryAllSettingsCursor",""+sql);
		Uri one_settings_uri=Uri.parse(QNoteProvider.uriRawQuery+sql);
		Cursor cur = context.getContentResolver().query(one_settings_uri, null, null, null, null);
		Log.d("queryAllSettingsCursor","cur size "+cur.getCount());
		return cur;
	}
	
	/**
	 * Returns every book of one setting, ordered by book_sort from highest to lowest. cb_id is
	 * also exposed as _id, the column name Android's CursorAdapter requires. updateBookSort and
	 * getMaxBookSort depend on this exact order: list position 0 is the largest sort value.
	 */
	public static Cursor queryAllBooksCursor(Context context, int settingID)
	{
		String sql = "SELECT *, cb_id AS _id  from BookTable WHERE book_setingID = " + settingID
				+ " order by book_sort DESC";
		Log.d("queryAllBooksCursor",""+sql);
		Uri one_settings_uri=Uri.parse(QNoteProvider.uriRawQuery + sql);
		Cursor cur = context.getContentResolver().query(one_settings_uri, null, null, null, null);
		Log.d("queryAllBooksCursor","cur size "+cur.getCount());
		return cur;
	}
	
	/**
	 * Same as queryAllBooksCursor, but keeps only books that are not of book_type 60001 and that
	 * have bit value 4 set in book_authority. For example, an authority of 6 (binary 110) passes,
	 * while 3 (binary 011) does not.
	 */
	public static Cursor queryAllBooksCursorForMove(Context context, int settingID)
	{
		String sql = "SELECT *, cb_id AS _id  from BookTable WHERE book_setingID = " + settingID
				+ " and book_type <> 60001 and (book_authority & 4) = 4 order by book_sort DESC";
		Log.d("queryAllBooksCursor",""+sql);
		Uri one_settings_uri=Uri.parse(QNoteProvider.uriRawQuery + sql);
		Cursor cur = context.getContentResolver().query(one_settings_uri, null, null, null, null);
		Log.d("queryAllBooksCursor","cur size "+cur.getCount());
		return cur;
	}
	
	/**
	 * Selects the books of book_type 60001 for a setting. Several methods read cb_id from this
	 * cursor with getFieldID and then exclude that book's pages, getting -1 when there is no such
	 * book.
	 */
	public static Cursor querySystemBook(Context context, int settingId)
	{
		String sql = "SELECT * from BookTable where book_type= 60001 and book_setingID = " + settingId;
		Uri subUri = Uri.parse(QNoteProvider.uriRawQuery + sql);
		return context.getContentResolver().query(subUri, null, null, null, null);
	}
	
	/**
	 * Selects notes of note_type 30002 in a setting whose n_bookid is positive, so notes with a
	 * zero or negative book id are left out.
	 */
	public static Cursor queryTrashNote(Context context, int settingId)
	{
		String sql = "SELECT * from NoteTable where note_type= 30002 and n_settingID = " + settingId
				+ " and n_bookid >0";
		Uri subUri = Uri.parse(QNoteProvider.uriRawQuery + sql);
		return context.getContentResolver().query(subUri, null, null, null, null);
	}
	
	public static Cursor querySyncData(Context context, int syncID)
	{
		// Looks up one sync metadata row by its sync_id.
		String sql = "SELECT * from SyncMeta where sync_id=" + syncID;
		Uri subUri = Uri.parse(QNoteProvider.uriRawQuery + sql);
		return context.getContentResolver().query(subUri, null, null, null, null);
	}
	
	public static Cursor queryAllNonSyncData(Context context)
	{
		// Selects sync rows whose sync_is_sync is still 0. updateSyncDataById and
		// updateSyncTableisSync set that flag.
		String sql = "SELECT * from SyncMeta where sync_is_sync=0";
		Uri subUri = Uri.parse(QNoteProvider.uriRawQuery + sql);
		return context.getContentResolver().query(subUri, null, null, null, null);
	}
	
	public static Cursor queryAllModifiedSyncData(Context context)
	{
		// Tests bit 8192 of sync_action, so other bits can be set as well. For example, 8200 (8192
		// + 8) matches and 8 does not. deleteSyncMetaNotNeeded deletes exactly the rows that fail
		// this test.
		String sql = "SELECT * from SyncMeta where (sync_action & 8192) = 8192 ";
		Uri subUri = Uri.parse(QNoteProvider.uriRawQuery + sql);
		return context.getContentResolver().query(subUri, null, null, null, null);
	}
	
	public static Cursor querySpecificSyncData(Context context, int action)
	{
		// Unlike queryAllModifiedSyncData, this compares the whole sync_action value. An action of
		// 8200 does not match a request for 8192.
		String sql = "SELECT * from SyncMeta where sync_action = " + action;
		Uri subUri = Uri.parse(QNoteProvider.uriRawQuery + sql);
		return context.getContentResolver().query(subUri, null, null, null, null);
	}
	
	public static Cursor queryAllShareMemberByBookID(Context context,int cbid, int settingId)
	{
		// Lists every share member of the setting. The book condition sits in the LEFT JOIN's ON
		// clause, not in WHERE, so members without a co-author row for this book still appear,
		// with coAuthor_share_type NULL.
		String sql = "SELECT ShareMember.share_member_name, ShareMember.share_uid, CoAuthor.coAuthor_share_type from ShareMember LEFT JOIN CoAuthor ON ShareMember.share_uid = CoAuthor.coAuthor_uid and CoAuthor.coAuthor_book_id = "
				+ cbid + " where ShareMember.share_setting_id=" + settingId;
		Uri subUri = Uri.parse(QNoteProvider.uriRawQuery + sql);
		Cursor cur = context.getContentResolver().query(subUri, null, null, null, null);
		Log.d("queryAllShareMemberCursor","cur size "+cur.getCount());
		return cur;
	}
	
	public static Cursor queryCoAuthorByBookCID(Context context,int cbid)
	{
		// Raw-SQL form that returns all CoAuthor columns for one book.
		String sql = "SELECT * from CoAuthor where coAuthor_book_id = " + cbid;
		Uri subUri = Uri.parse(QNoteProvider.uriRawQuery + sql);
		Cursor cur = context.getContentResolver().query(subUri, null, null, null, null);
		Log.d("queryCoAuthorByBookCID","cur size "+cur.getCount());
		return cur;
	}
	
	/**
	 * Provider-query form of the same lookup, limited to the caller's projection; a null
	 * projection returns all columns.
	 */
	public static Cursor queryCoAuthorByBookCID(Context context,int cbid, String[] projection)
	{
		String where = "coAuthor_book_id = " + cbid;
		Cursor cur = context.getContentResolver().query(QNoteProvider.uriCoAuthor, projection, where, null, null);
		Log.d("queryCoAuthorByBookCID","cur size "+cur.getCount());
		return cur;
	}
	
	public static Cursor queryAllTagsByPageID(Context context,int cpid, int settingId)
	{
		Log.d("TEST_SAVE", "[DBUtilityAP] - inside queryAllTagsByPageID");
		// Returns every tag of the setting, each with PageTagMap.page_id filled in only when that
		// tag is mapped to the given page. The page condition is in the ON clause, so unmapped
		// tags come back with page_id NULL rather than being dropped.
		String sql = "SELECT Tag.ct_id, Tag.tag_name, PageTagMap.page_id from Tag LEFT JOIN PageTagMap ON PageTagMap.tag_id = Tag.ct_id and PageTagMap.page_id = "
				+ cpid + " where Tag.tag_setting_id = " + settingId;
		Uri subUri = Uri.parse(QNoteProvider.uriRawQuery + sql);
		Cursor cur = context.getContentResolver().query(subUri, null, null, null, null);
		Log.d("queryAllTagsByPageID","cur size "+cur.getCount());
		return cur;
	}
	
	public static Cursor queryNotesCursorByBookID(Context context,int cb_id)
	{
		// Returns the notes of one book ordered by note_sort from highest to lowest, with cn_id
		// exposed as _id. updateNoteSort reads list positions from this order.
		String sql = "SELECT *, cn_id AS _id  from NoteTable where n_bookid = " + cb_id + " order by note_sort DESC";
		Uri subUri = Uri.parse(QNoteProvider.uriRawQuery + sql);
		Cursor cur = context.getContentResolver().query(subUri, null, null, null, null);
		Log.d("queryNotesCursorByBookID","cur size "+cur.getCount());
		return cur;
	}
	
	/**
	 * Provider-query form with the same filter and order, limited to the given columns.
	 * getMaxNoteSort uses it with only note_sort.
	 */
	public static Cursor queryNotesCursorByBookID(Context context,int cb_id, String[] projection)
	{
		String where = "n_bookid = " + cb_id;
		final String orderBy = "note_sort DESC";
		Cursor cur = context.getContentResolver().query(QNoteProvider.uriNoteTable, projection, where, null, orderBy);
		Log.d("queryNotesCursorByBookID","cur size "+cur.getCount());
		return cur;
	}
	
	public static Cursor queryPageCursorByReadTime(Context context,int settingID)
	{
		// Returns a setting's pages that have a last-read time, most recent first. Pages in any
		// book of book_type 60001 are excluded. The subquery is not limited to the setting, but
		// the outer p_settingID filter is.
		String sql = "SELECT *, cp_id AS _id  from PageTable where p_settingID = " + settingID
				+ " and p_bookid IN (SELECT cb_id from BookTable where book_type <> 60001) and p_last_read_time IS NOT NULL order by p_last_read_time DESC";
		Uri one_settings_uri=Uri.parse(QNoteProvider.uriRawQuery+sql);
		return context.getContentResolver().query(one_settings_uri, null, null, null, null);
	}
	
	public static Cursor queryEncryptCodeByServerPageId(Context context,int spid)
	{
		// Reads the stored encryption code of the page(s) with this server id, with sp_id exposed
		// as _id.
		String sql = "SELECT p_encrypt_code, sp_id AS _id  from PageTable where sp_id = " + spid;
		Uri one_settings_uri=Uri.parse(QNoteProvider.uriRawQuery+sql);
		return context.getContentResolver().query(one_settings_uri, null, null, null, null);
	}
	
	public static Cursor queryEncryptPageByServerPageId(Context context,int spid)
	{
		// Runs the same statement as queryEncryptCodeByServerPageId.
		String sql = "SELECT p_encrypt_code, sp_id AS _id  from PageTable where sp_id = " + spid;
		Uri one_settings_uri=Uri.parse(QNoteProvider.uriRawQuery+sql);
		return context.getContentResolver().query(one_settings_uri, null, null, null, null);
	}
	
	/**
	 * Finds the system book's cb_id (-1 if none), then lists the setting's other pages by
	 * p_update_time from newest to oldest. getFieldID keeps the last row, so the id returned is
	 * the one at the end of that descending order. The result is -1 when no page matches.
	 */
	public static int queryPageIdByUpdateTime(Context context,int settingID)
	{
		int id=-1;
		String[] projection = {"cp_id"};
		int systemBookId = -1;
		Cursor bkCur = querySystemBook(context,settingID);
		if(bkCur.getCount()>0)
			systemBookId = getFieldID(bkCur, "cb_id");
		bkCur.close();
		
		String where = "p_settingID = " + settingID + " and p_bookid <> " + systemBookId;
		final String orderBy = "p_update_time DESC";
		Cursor cur = context.getContentResolver().query(QNoteProvider.uriPageTable, projection, where, null, orderBy);
		if(cur.getCount()>0)
			id = getFieldID(cur, "cp_id");
		cur.close();
		return id;
	}
	
	public static Cursor queryPageCursorByNoteID(Context context,int cn_id)
	{
		// Returns the pages of one note ordered by p_sort from highest to lowest, with cp_id
		// exposed as _id. updatePageSort and getMaxPageSort rely on position 0 holding the largest
		// sort value.
		String sql = "SELECT *, cp_id AS _id  from PageTable where p_noteid = " + cn_id + " order by p_sort DESC";
		Uri one_settings_uri=Uri.parse(QNoteProvider.uriRawQuery+sql);
		Cursor cur = context.getContentResolver().query(one_settings_uri, null, null, null, null);
		Log.d("queryPageCursorByNoteID","cur size "+cur.getCount());
		return cur;
	}
	
	// get all page cursor with correct tag id
	public static Cursor queryPageCursorByTagID(Context context,int tagId)
	{
		// The implicit inner join drops pages without this tag. SELECT * also returns every
		// PageTagMap column beside the page columns, so a page mapped to the tag twice appears
		// twice.
		String sql = "SELECT *, cp_id AS _id  from PageTable, PageTagMap where PageTable.cp_id = PageTagMap.page_id and PageTagMap.tag_id = "
				+ tagId;
		Uri one_settings_uri=Uri.parse(QNoteProvider.uriRawQuery+sql);
		Cursor cur = context.getContentResolver().query(one_settings_uri, null, null, null, null);
		Log.d("queryPageCursorByTagID","cur size "+cur.getCount());
		return cur;
	}
	
	public static Cursor queryBookByBookSID(Context context,int sbId, int settingID)
	{
		// Server book ids are matched within one setting, so the same sb_id under another setting
		// is not returned.
		String sql = "SELECT * from BookTable where sb_id=" + sbId + " and book_setingID = " + settingID;
		Uri subUri = Uri.parse(QNoteProvider.uriRawQuery + sql);
		return context.getContentResolver().query(subUri, null, null, null, null);
	}
	
	public static Cursor queryNoteByNoteSID(Context context,int snId, int settingID)
	{
		String sql = "SELECT * from NoteTable where sn_id=" + snId + " and n_settingID = " + settingID;
		Uri subUri = Uri.parse(QNoteProvider.uriRawQuery + sql);
		return context.getContentResolver().query(subUri, null, null, null, null);
	}
	
	public static Cursor queryPageByPageSID(Context context,int spId)
	{
		// This overload matches the server page id across all settings; the next one also filters
		// by setting.
		String sql = "SELECT * from PageTable where sp_id=" + spId;
		Uri subUri = Uri.parse(QNoteProvider.uriRawQuery + sql);
		return context.getContentResolver().query(subUri, null, null, null, null);
	}
	
	public static Cursor queryPageByPageSID(Context context,int spId, int settingID)
	{
		String sql = "SELECT * from PageTable where sp_id=" + spId + " and p_settingID = " + settingID;
		Uri subUri = Uri.parse(QNoteProvider.uriRawQuery + sql);
		return context.getContentResolver().query(subUri, null, null, null, null);
	}
	
	public static Cursor queryPageByPageSID(Context context,int spId, int settingID, String[] projection)
	{
		// Provider-query form of the same server-id lookup, limited to the projection.
		String where = "sp_id=" + spId + " and p_settingID = " + settingID;
		return context.getContentResolver().query(QNoteProvider.uriPageTable, projection, where, null, null);
	}
	
	public static Cursor queryBookByBookCID(Context context,int cbId)
	{
		// Looks up a book by its client id. Client ids are not filtered by setting here.
		String sql = "SELECT * from BookTable where cb_id=" + cbId;
		Uri subUri = Uri.parse(QNoteProvider.uriRawQuery + sql);
		return context.getContentResolver().query(subUri, null, null, null, null);
	}

	public static Cursor queryBookByBookCID(Context context,int cbId, String[] projection)
	{
		// Provider-query form of the book lookup by client id, limited to the projection.
		String where = "cb_id=" + cbId;
		return context.getContentResolver().query(QNoteProvider.uriBookTable, projection, where, null, null);
	}
	public static Cursor queryNoteByNoteCID(Context context,int cnId)
	{
		// Looks up a note by its client id cn_id.
		String sql = "SELECT * from NoteTable where cn_id=" + cnId;
		Uri subUri = Uri.parse(QNoteProvider.uriRawQuery + sql);
		return context.getContentResolver().query(subUri, null, null, null, null);
	}

	public static Cursor queryNoteByNoteCID(Context context,int cnId, String[] projection)
	{
		// Provider-query form of the note lookup, limited to the projection.
		String where = "cn_id=" + cnId;
		return context.getContentResolver().query(QNoteProvider.uriNoteTable, projection, where, null, null);
	}
	public static Cursor queryPageByPageCID(Context context,int cpId)
	{
		// Looks up a page by its client id cp_id.
		String sql = "SELECT * from PageTable where cp_id=" + cpId;
		Uri subUri = Uri.parse(QNoteProvider.uriRawQuery + sql);
		return context.getContentResolver().query(subUri, null, null, null, null);
	}

	public static Cursor queryPageByPageCID(Context context,int cpId, String[] projection)
	{
		// Provider-query form of the page lookup, limited to the projection.
		String where = "cp_id=" + cpId;
		return context.getContentResolver().query(QNoteProvider.uriPageTable, projection, where, null, null);
	}

	public static Cursor queryLatestNote(Context context,int settingID)
	{
		// Returns every note of the setting, newest update_time first, so the first row is the
		// most recently updated note.
		String sql = "SELECT * from NoteTable where n_settingID = " + settingID + " order by update_time DESC";
		Uri subUri = Uri.parse(QNoteProvider.uriRawQuery + sql);
		return context.getContentResolver().query(subUri, null, null, null, null);
	}
	
	public static Cursor queryLatestPage(Context context,int settingID)
	{
		// Returns every page of the setting, newest p_update_time first.
		String sql = "SELECT * from PageTable where p_settingID = " + settingID + " order by p_update_time DESC";
		Uri subUri = Uri.parse(QNoteProvider.uriRawQuery + sql);
		return context.getContentResolver().query(subUri, null, null, null, null);
	}
	
	public static Cursor queryAttachByPageCID(Context context,int pageID)
	{
		// Returns only attachments whose file_check_update is 1. Attachments left at 0 are the
		// ones deleteAllNonUpdateAttach removes.
		String sql = "SELECT *, ca_id AS _id  from PageAttached where page_id=" + pageID + " and file_check_update = 1";
		Uri subUri = Uri.parse(QNoteProvider.uriRawQuery + sql);
		return context.getContentResolver().query(subUri, null, null, null, null);
	}
	public static Cursor queryAllAttachByPageCID(Context context,int pageID)
	{
		// Returns all of a page's attachments whatever their file_check_update value.
		String sql = "SELECT *, ca_id AS _id  from PageAttached where page_id=" + pageID;
		Uri subUri = Uri.parse(QNoteProvider.uriRawQuery + sql);
		return context.getContentResolver().query(subUri, null, null, null, null);
	}
	
	public static int queryTagIDbyTagName(Context context,String tagName, int settingID)
	{
		Log.d("TEST_SAVE", "[DBUtilityAP] - inside queryTagIDbyTagName");
		int id = -1;
		// The tag name is placed inside a quoted SQL literal, so sqliteEscape doubles any single
		// quote first. For example, It's becomes 'It''s'. The result is the ct_id of the last
		// matching row, or -1 when none matches.
		String sql = "SELECT *, ct_id AS _id  from Tag where tag_name='" + sqliteEscape(tagName) + "' and tag_setting_id = "
				+ settingID;
		Uri subUri = Uri.parse(QNoteProvider.uriRawQuery + sql);
		Cursor cur = context.getContentResolver().query(subUri, null, null, null, null);
		if(cur.getCount()>0)
			id = getFieldID(cur, "ct_id");
		cur.close();
		return id;
	}
	
	public static int queryTagIDbyTagSID(Context context,int sid, int settingID)
	{
		Log.d("TEST_SAVE", "[DBUtilityAP] - inside queryTagIDbyTagSID");
		int id = -1;
		// Maps a server tag id within a setting to its client ct_id, or -1 when none matches.
		String sql = "SELECT *, ct_id AS _id  from Tag where st_id = " + sid + " and tag_setting_id = " + settingID;
		Uri subUri = Uri.parse(QNoteProvider.uriRawQuery + sql);
		Cursor cur = context.getContentResolver().query(subUri, null, null, null, null);
		if(cur.getCount()>0)
			id = getFieldID(cur, "ct_id");
		cur.close();
		return id;
	}
	
	public static int queryUserIDbyTagSID(Context context,int sid, int settingID)
	{
		Log.d("TEST_SAVE", "[DBUtilityAP] - inside queryUserIDbyTagSID");
		int id = -1;
		// Same lookup as queryTagIDbyTagSID, but returns the row's tag_user_id instead of ct_id.
		String sql = "SELECT *, ct_id AS _id  from Tag where st_id = " + sid + " and tag_setting_id = " + settingID;
		Uri subUri = Uri.parse(QNoteProvider.uriRawQuery + sql);
		Cursor cur = context.getContentResolver().query(subUri, null, null, null, null);
		if(cur.getCount()>0)
			id = getFieldID(cur, "tag_user_id");
		cur.close();
		return id;
	}
	
	public static Cursor queryPageMapCursorByCTagIDFromTagMap(Context context,int ctagId)
	{
		// Returns every PageTagMap row for one client tag id.
		String sql = "SELECT * from PageTagMap where PageTagMap.tag_id = " + ctagId;
		
		Uri one_settings_uri=Uri.parse(QNoteProvider.uriRawQuery+sql);
		Cursor cur = context.getContentResolver().query(one_settings_uri, null, null, null, null);
		Log.d("queryPageCursorByTagID","cur size "+cur.getCount());
		return cur;
	}
	
	public static Cursor queryPageMapCursorByCTagIDFromTagMapBycTagIdAndMapPageId(Context context,int ctagId, int mapPageId)
	{
		// Returns the map row(s) that link one tag to one page. An empty cursor means the page is
		// not tagged with it.
		String sql = "SELECT * from PageTagMap where PageTagMap.tag_id = " + ctagId + " and PageTagMap.page_id = "
				+ mapPageId;
		
		Uri one_settings_uri=Uri.parse(QNoteProvider.uriRawQuery+sql);
		Cursor cur = context.getContentResolver().query(one_settings_uri, null, null, null, null);
		Log.d("queryPageCursorByTagID","cur size "+cur.getCount());
		return cur;
	}
	
	
	public static Cursor queryAllTags(Context context, int settingID)
	{
		// Returns every tag of a setting with ct_id exposed as _id. The count is read right away
		// only for the log line.
		String sql = "SELECT *, ct_id AS _id  from Tag WHERE tag_setting_id = " + settingID;
		Uri one_settings_uri=Uri.parse(QNoteProvider.uriRawQuery+sql);
		Cursor cur = context.getContentResolver().query(one_settings_uri, null, null, null, null);
		Log.d("TEST_SAVE", "[DBUtilityAP] - inside queryAllTags with count: " + cur.getCount());
		return cur;
	}
	
	public static Cursor queryTagByTagCID(Context context, int ctid)
	{
		Log.d("TEST_SAVE", "[DBUtilityAP] - inside queryTagByTagCID");
		// Looks up one tag by client id, with ct_id exposed as _id.
		String sql = "SELECT *, ct_id AS _id  from Tag WHERE ct_id = " + ctid;
		Uri one_settings_uri=Uri.parse(QNoteProvider.uriRawQuery+sql);
		return context.getContentResolver().query(one_settings_uri, null, null, null, null);
	}
	
	public static Cursor queryTagsNameByPageID(Context context,int cpid)
	{
		Log.d("TEST_SAVE", "[DBUtilityAP] - inside queryTagsNameByPageID");
		// Returns only the names of the tags mapped to one page, through an inner join on the tag
		// map.
		String sql = "SELECT Tag.tag_name from Tag , PageTagMap where Tag.ct_id = PageTagMap.tag_id and PageTagMap.page_id="
				+ cpid;
		Uri one_settings_uri=Uri.parse(QNoteProvider.uriRawQuery+sql);
		return context.getContentResolver().query(one_settings_uri, null, null, null, null);
	}
	
	public static Cursor queryShareMemberByUserName(Context context, String name, int settingID)
	{
		// The member name is escaped with sqliteEscape because it is spliced into a quoted
		// literal.
		String sql = "SELECT * from ShareMember where share_member_name='" + sqliteEscape(name) + "' and share_setting_id = "
				+ settingID;
		Uri subUri = Uri.parse(QNoteProvider.uriRawQuery + sql);
		return context.getContentResolver().query(subUri, null, null, null, null);
	}
	
	public static String queryShareMemberNameByUID(Context context, int UID, int settingID)
	{
		// Returns the share_member_name of the last row with this uid in the setting, or null when
		// none matches.
		String sql = "SELECT * from ShareMember where share_uid=" + UID + " and share_setting_id = " + settingID;
		Uri subUri = Uri.parse(QNoteProvider.uriRawQuery + sql);
		Cursor cur = context.getContentResolver().query(subUri, null, null, null, null);
		String name = getFieldText(cur, "share_member_name");
		cur.close();
		return name;
	}
	
	
	public static Cursor queryNonUpdateBook(Context context, int settingID)
	{
		// Selects the books still marked book_update_check=0, which are the rows
		// deleteAllNonUpdateBook would remove.
		String sql = "SELECT * from BookTable where book_update_check=0 and book_setingID = " + settingID;
		Uri subUri = Uri.parse(QNoteProvider.uriRawQuery + sql);
		return context.getContentResolver().query(subUri, null, null, null, null);
	}
	
	public static Cursor queryNonUpdateNote(Context context, int settingID)
	{
		// Selects notes whose note_update_check is still 0 in the setting.
		String sql = "SELECT * from NoteTable where note_update_check=0 and n_settingID = " + settingID;
		Uri subUri = Uri.parse(QNoteProvider.uriRawQuery + sql);
		return context.getContentResolver().query(subUri, null, null, null, null);
	}
	
	public static Cursor queryNonUpdatePAge(Context context, int settingID)
	{
		// Selects pages whose p_update_check is still 0 in the setting.
		String sql = "SELECT * from PageTable where p_update_check=0 and p_settingID = " + settingID;
		Uri subUri = Uri.parse(QNoteProvider.uriRawQuery + sql);
		return context.getContentResolver().query(subUri, null, null, null, null);
	}
	public static Cursor queryDefaultBook(Context context, int settingID)
	{
		// Selects the setting's books flagged book_is_default=1.
		String sql = "SELECT * from BookTable where book_is_default= 1 and book_setingID = " + settingID;
		Uri one_settings_uri=Uri.parse(QNoteProvider.uriRawQuery+sql);
		return context.getContentResolver().query(one_settings_uri, null, null, null, null);
	}	
	public static Cursor queryDefaultNote(Context context, int bookID)
	{
		// Selects the notes flagged note_is_default=1 in one book.
		String sql = "SELECT * from NoteTable where note_is_default= 1 and n_bookid = " + bookID;
		Uri subUri = Uri.parse(QNoteProvider.uriRawQuery + sql);
		return context.getContentResolver().query(subUri, null, null, null, null);		
	}
	
	public static Cursor queryAllToDoList(Context context,int settingId, boolean onlyNotComplete)
	{
		// Finds the system book id, which is -1 when there is none. It then lists to-do rows whose
		// page is in the setting and outside that book, newest page id first. With -1, the
		// condition p_bookid <> -1 keeps every page.
		Cursor sysCur = querySystemBook(context,settingId);
		int sysBookId = getFieldID(sysCur, "cb_id");
		sysCur.close();
		
		String sql = "SELECT * from TodoListTable where todo_page_id IN ( Select cp_id FROM PageTable where p_bookid <> "
				+ sysBookId + " and p_settingID = " + settingId + " )";
		
		// The completion filter is appended after the closing parenthesis of the IN subquery, so
		// it applies to the to-do rows, not to the pages.
		if(onlyNotComplete)
			sql += " and todo_is_complete = 0";
		sql += " order by todo_page_id DESC"; 
		
		Uri subUri = Uri.parse(QNoteProvider.uriRawQuery + sql);
		return context.getContentResolver().query(subUri, null, null, null, null);
	}
	
	public static Cursor queryNonSyncBook(Context context, int settingID)
	{
		// The <= 0 test matches both the 0 written for false and any negative value.
		String sql = "SELECT * from BookTable where bk_sync_done<= 0 and book_setingID = " + settingID;
		Uri one_settings_uri=Uri.parse(QNoteProvider.uriRawQuery+sql);
		return context.getContentResolver().query(one_settings_uri, null, null, null, null);
	}
	
	public static Cursor queryNonSyncNote(Context context, int settingID)
	{
		// Selects notes whose note_sync_done is 0 or below.
		String sql = "SELECT * from NoteTable where note_sync_done<= 0 and n_settingID = " + settingID;
		Uri subUri = Uri.parse(QNoteProvider.uriRawQuery + sql);
		return context.getContentResolver().query(subUri, null, null, null, null);
	}
	
	public static Cursor queryNonSyncPage(Context context, int settingID)
	{
		// Selects pages whose p_sync_done is 0 or below.
		String sql = "SELECT * from PageTable where p_sync_done<= 0 and p_settingID = " + settingID;
		Uri subUri = Uri.parse(QNoteProvider.uriRawQuery + sql);
		return context.getContentResolver().query(subUri, null, null, null, null);
	}
	
	public static Cursor queryImgCacheByURL(Context context, String targetUrl)
	{
		// The URL is passed as a bound argument, so quotes or other characters in it need no
		// escaping.
		String where = "img_cache_url = ?";
		return context.getContentResolver().query(QNoteProvider.uriImgCache, null, where, new String[]{targetUrl}, null);
	}
	
	public static Cursor queryImgCacheByFile(Context context, String file)
	{
		// The file name is passed as a bound argument in the same way.
		String where = "img_cache_file = ?";
		return context.getContentResolver().query(QNoteProvider.uriImgCache, null, where, new String[]{file}, null);
	}
	
	public static Cursor queryAllImgCache(Context context)
	{
		// Lists cache entries with the oldest img_cache_time first.
		final String orderBy = "img_cache_time ASC";
		return context.getContentResolver().query(QNoteProvider.uriImgCache, null, null, null, orderBy);
	}
	
	
	/* update	 */
	public static int updateLastSyncTime(Context context,int settingID,long time)
	{
		// Stores the time as its decimal text (for example 1500 becomes "1500"), which
		// queryLastSyncTime parses back with Long.parseLong. It returns the number of settings
		// rows updated, 0 when the id does not exist.
		int retVal = 0;
    	ContentValues cv = new ContentValues();
    	if(cv != null)
    	{
    		String where = "Settings_ID = " + settingID;
    		cv.put("Settings_last_sync_time", ""+time);
    		retVal = context.getContentResolver().update(QNoteProvider.uriSettings_NoNotify, cv, where, null);
    	}
    	return retVal;
	}
	
	
	/**
	 * Sets sync_is_sync to the given value on one sync row and returns the number of rows changed.
	 */
	public static int updateSyncTableisSync(Context context, int syncId, int isSync)
	{
		ContentValues cv = new ContentValues();
		int retVal = 0;
    	if(cv != null)
    	{
    		String where = "sync_id = " + syncId;
    		cv.put("sync_is_sync", isSync);
    		retVal = context.getContentResolver().update(QNoteProvider.uriSyncMeta_NoNotify, cv, where, null);
    	}
    	return retVal;
	}
	
	/**
	 * An empty string clears the code to NULL; any other string is stored as it is. The argument
	 * must not be null, because equals is called on it. p_encrypt and the MD5 column are not
	 * touched.
	 */
	public static int updateEncryptCodeByServerPageId(Context context,int spid , String encrypt_code)
	{
		int retVal = 0;
		ContentValues cv = new ContentValues();
    	if(cv != null)
    	{
    		String where = "sp_id = " + spid;
    		if(encrypt_code.equals(""))
    			cv.putNull("p_encrypt_code");
    		else
    			cv.put("p_encrypt_code", encrypt_code);
    		retVal = context.getContentResolver().update(QNoteProvider.uriPageTable, cv, where, null);
    	}
    	return retVal;
	}
	
	/**
	 * A null code clears both the code and its MD5 digest. A non-null code is stored with the
	 * digest that MD5Enc computes from it. In both cases the page is flagged TYPE_ENCRYPTED_PAGE
	 * and its cover URL and summary are blanked.
	 */
	public static int updateEncryptPageByClientPageId(Context context,int cpid , String encrypt_code)
	{
		int retVal = 0;
		ContentValues cv = new ContentValues();
    	if(cv != null)
    	{
    		String where = "cp_id = " + cpid;
    		if(encrypt_code==null){
    			cv.putNull("p_encrypt_code");
    			cv.putNull("p_encrypt_code_md5");
    		}
    		else{
    			cv.put("p_encrypt_code", encrypt_code);
    			cv.put("p_encrypt_code_md5", MD5Enc.getMD5Digest(encrypt_code));
    		}
    		cv.put("p_encrypt", Parameter.TYPE_ENCRYPTED_PAGE);
    		cv.put("p_cover_url", "");
    		cv.put("p_summary", "");
    		retVal = context.getContentResolver().update(QNoteProvider.uriPageTable, cv, where, null);
    	}
    	return retVal;
	}	
	
	/**
	 * Server-id variant. An empty string clears the code to NULL, and p_encrypt_code_md5 is left
	 * unchanged. The flag, the cover URL and the summary are set the same way as in the client-id
	 * variant.
	 */
	public static int updateEncryptPageByServerPageId(Context context,int spid , String encrypt_code){
		int retVal = 0;
		ContentValues cv = new ContentValues();
    	if(cv != null)
    	{
    		String where = "sp_id = " + spid;
    		if(encrypt_code.equals(""))
    			cv.putNull("p_encrypt_code");
    		else
    			cv.put("p_encrypt_code", encrypt_code);

    		cv.put("p_encrypt", Parameter.TYPE_ENCRYPTED_PAGE);
    		cv.put("p_cover_url", "");
    		cv.put("p_summary", "");
    		retVal = context.getContentResolver().update(QNoteProvider.uriPageTable, cv, where, null);
    	}
    	return retVal;
	}
	
	/**
	 * Sets the code to an empty string rather than NULL and flags the page
	 * TYPE_NOT_ENCRYPTED_PAGE. The MD5 column keeps its value.
	 */
	public static int updateDecryptPageByServerPageId(Context context,int spid)
	{
		int retVal = 0;
		ContentValues cv = new ContentValues();
    	if(cv != null)
    	{
    		String where = "sp_id = " + spid;
    		cv.put("p_encrypt_code", "");
    		cv.put("p_encrypt", Parameter.TYPE_NOT_ENCRYPTED_PAGE);
    		retVal = context.getContentResolver().update(QNoteProvider.uriPageTable, cv, where, null);
    	}
    	return retVal;
	}
	
	/**
	 * Rewrites every book column from BookInfoData on the row that matches the server id within
	 * the setting. sb_id and book_setingID are written back with the same values they are matched
	 * on. It returns the number of rows changed, 0 when no local row has that sb_id.
	 */
	public static int updateBookBySID(Context context,BookInfoData bkInfo, boolean bNotify)
	{
		Uri url;
		if(bNotify){
			url = QNoteProvider.uriBookTable;
		}
		else{
			url = QNoteProvider.uriBookTable_NoNotify;
		}
		ContentValues cv = new ContentValues();
		int retVal = 0;
    	if(cv != null)
    	{
    		String where = "sb_id = " + bkInfo.getBookSID() + " and book_setingID = " + bkInfo.getSettingID();
    		cv.put("sb_id", bkInfo.getBookSID());
    		cv.put("book_name", bkInfo.getBookName());
    		cv.put("book_creator", bkInfo.getBookCreator());
    		cv.put("create_time", bkInfo.getBookCreateTime());   		
    		cv.put("update_time", bkInfo.getBookUpdateTime());
    		cv.put("book_authority", bkInfo.getAuthority());
    		cv.put("book_setingID", bkInfo.getSettingID());
    		cv.put("book_type", bkInfo.getBookType());
    		cv.put("book_sort", bkInfo.getBookSort());
    		cv.put("book_ver", bkInfo.getVer());
    		cv.put("book_is_default", bkInfo.getIsDefault() ? 1 : 0);
    		cv.put("book_update_check", bkInfo.getUpdateCheck() ? 1 : 0);
    		cv.put("bk_sync_done", bkInfo.getSyncDone()?1:0);
    		retVal = context.getContentResolver().update(url, cv, where, null);
    	}
    	return retVal;
	}	 
	
	/**
	 * Same column set as updateBookBySID, but the row is matched by client cb_id and setting. This
	 * lets it also set sb_id on a book that has no server id yet.
	 */
	public static int updateBookByCID(Context context,BookInfoData bkInfo, boolean bNotify)
	{
		Uri url;
		if(bNotify){
			url = QNoteProvider.uriBookTable;
		}
		else{
			url = QNoteProvider.uriBookTable_NoNotify;
		}
		ContentValues cv = new ContentValues();
		int retVal = 0;
    	if(cv != null)
    	{
    		String where = "cb_id = " + bkInfo.getBookCID() + " and book_setingID = " + bkInfo.getSettingID();
    		cv.put("sb_id", bkInfo.getBookSID());
    		cv.put("book_name", bkInfo.getBookName());
    		cv.put("book_creator", bkInfo.getBookCreator());
    		cv.put("create_time", bkInfo.getBookCreateTime());   		
    		cv.put("update_time", bkInfo.getBookUpdateTime());
    		cv.put("book_authority", bkInfo.getAuthority());
    		cv.put("book_setingID", bkInfo.getSettingID());
    		cv.put("book_type", bkInfo.getBookType());
    		cv.put("book_sort", bkInfo.getBookSort());
    		cv.put("book_ver", bkInfo.getVer());
    		cv.put("book_is_default", bkInfo.getIsDefault() ? 1 : 0);
    		cv.put("book_update_check", bkInfo.getUpdateCheck() ? 1 : 0);
    		cv.put("bk_sync_done", bkInfo.getSyncDone()?1:0);
    		retVal = context.getContentResolver().update(url, cv, where, null);
    	}
    	return retVal;
	}
	
	/**
	 * Moves the book at list position from to position to, where positions index
	 * queryAllBooksCursor's book_sort DESC order. It shifts every book between the two sort values
	 * by one step, then gives the moved book the target's old sort value. from and to must both be
	 * valid rows of that cursor. Example, with sorts 10,9,8,7 at positions 0 to 3, from=0 and
	 * to=2: fromSort=10 and toSort=8; rows 9 and 8 become 10 and 9, and the moved row becomes 8,
	 * so the list reads 10, 9, 8 (moved), 7.
	 */
	public static void updateBookSort(Context context,int from , int to ,int settingID, boolean bNotify){
		Cursor bookCur = queryAllBooksCursor(context,settingID);
		bookCur.moveToPosition(from);
		int fromSort = bookCur.getInt(bookCur.getColumnIndex("book_sort"));
		int fromID = bookCur.getInt(bookCur.getColumnIndex("cb_id"));
		bookCur.moveToPosition(to);
		int toSort = bookCur.getInt(bookCur.getColumnIndex("book_sort"));
		bookCur.close();
		
		String range1 = "book_sort <= " + toSort + " and book_sort > " + fromSort;//move to up, range down the select item 
		String range2 = "book_sort >= " + toSort + " and book_sort < " + fromSort;//move to down, range up the select item 
		// Both ranges use a strict bound on fromSort, so the moved row is never shifted. Reverse
		// example, with sorts 10,9,8, from=2 and to=0: fromSort=8 and toSort=10; range1 picks 10
		// and 9, which drop to 9 and 8, and the moved row then takes 10.
		String where = from < to ? range2: range1;
		String action1 = "book_sort = book_sort +1";
		String action2 = "book_sort = book_sort -1";
		
		 
		String sql = "Update BookTable Set " + (from < to ? action1 : action2) 
				+ " where " + where + " and book_setingID = " + settingID;
		Uri one_settings_uri=Uri.parse(QNoteProvider.uriRawQuery+sql);
		// The UPDATE statements are sent as raw-query URIs through query(), and the returned
		// cursor is only closed.
		Cursor cur = context.getContentResolver().query(one_settings_uri, null, null, null, null);
		cur.close();
		
		// The moved row is matched by cb_id, not by sort value, because after the shift another
		// row already holds fromSort (in the first example the old 9 has become 10). Running this
		// step before the shift would put the moved row at toSort, inside range2, and it would be
		// shifted as well.
		String sql2 = "Update BookTable Set book_sort = " + toSort + " where cb_id = " + fromID;
		Uri one_settings_uri2=Uri.parse(QNoteProvider.uriRawQuery+sql2);
		Cursor cur2 = context.getContentResolver().query(one_settings_uri2, null, null, null, null);
		cur2.close();
		
		// The change notification is sent only when bNotify is true. This method issues no other
		// notifyChange.
		if(bNotify)
			context.getContentResolver().notifyChange(QNoteProvider.uriBookTable, null);
	}
	
	/**
	 * Same two-step reorder as updateBookSort, applied to note_sort within one book. Positions
	 * index queryNotesCursorByBookID's note_sort DESC order, the shift is limited to n_bookid, and
	 * the moved note is then pinned by cn_id.
	 */
	public static void updateNoteSort(Context context,int from , int to ,int cbid, boolean bNotify){
		Cursor noteCur = queryNotesCursorByBookID(context,cbid);
		noteCur.moveToPosition(from);
		int fromSort = noteCur.getInt(noteCur.getColumnIndex("note_sort"));
		int fromID = noteCur.getInt(noteCur.getColumnIndex("cn_id"));
		noteCur.moveToPosition(to);
		int toSort = noteCur.getInt(noteCur.getColumnIndex("note_sort"));
		noteCur.close();
		
		String range1 = "note_sort <= " + toSort + " and note_sort > " + fromSort;//move to up, range down the select item 
		String range2 = "note_sort >= " + toSort + " and note_sort < " + fromSort;//move to down, range up the select item 
		String where = from < to ? range2: range1;
		String action1 = "note_sort = note_sort +1";
		String action2 = "note_sort = note_sort -1";
		
		 
		String sql = "Update NoteTable Set " + (from < to ? action1 : action2) 
				+ " where " + where + " and n_bookid = " + cbid;
		Uri one_settings_uri=Uri.parse(QNoteProvider.uriRawQuery+sql);
		Cursor cur = context.getContentResolver().query(one_settings_uri, null, null, null, null);
		cur.close();
		
		String sql2 = "Update NoteTable Set note_sort = " + toSort + " where cn_id = " + fromID;
		Uri one_settings_uri2=Uri.parse(QNoteProvider.uriRawQuery+sql2);
		Cursor cur2 = context.getContentResolver().query(one_settings_uri2, null, null, null, null);
		cur2.close();
		
		if(bNotify)
			context.getContentResolver().notifyChange(QNoteProvider.uriNoteTable, null);
	}
	
	/**
	 * Same two-step reorder applied to p_sort within one note. Positions come from
	 * queryPageCursorByNoteID's p_sort DESC order, the shift is limited to p_noteid, and the moved
	 * page is then pinned by cp_id.
	 */
	public static void updatePageSort(Context context,int from , int to ,int cnid, boolean bNotify){
		Cursor pageCur = queryPageCursorByNoteID(context,cnid);
		pageCur.moveToPosition(from);
		int fromSort = pageCur.getInt(pageCur.getColumnIndex("p_sort"));
		int fromID = pageCur.getInt(pageCur.getColumnIndex("cp_id"));
		pageCur.moveToPosition(to);
		int toSort = pageCur.getInt(pageCur.getColumnIndex("p_sort"));
		pageCur.close();
		
		String range1 = "p_sort <= " + toSort + " and p_sort > " + fromSort;//move to up, range down the select item 
		String range2 = "p_sort >= " + toSort + " and p_sort < " + fromSort;//move to down, range up the select item 
		String where = from < to ? range2: range1;
		String action1 = "p_sort = p_sort +1";
		String action2 = "p_sort = p_sort -1";
		
		 
		String sql = "Update PageTable Set " + (from < to ? action1 : action2) 
				+ " where " + where + " and p_noteid = " + cnid;
		Uri one_settings_uri=Uri.parse(QNoteProvider.uriRawQuery+sql);
		Cursor cur = context.getContentResolver().query(one_settings_uri, null, null, null, null);
		cur.close();

		String sql2 = "Update PageTable Set p_sort = " + toSort + " where cp_id = " + fromID;
		Uri one_settings_uri2=Uri.parse(QNoteProvider.uriRawQuery+sql2);
		Cursor cur2 = context.getContentResolver().query(one_settings_uri2, null, null, null, null);
		cur2.close();
		
		if(bNotify)
			context.getContentResolver().notifyChange(QNoteProvider.uriPageTable, null);
	}
	
	/**
	 * Rewrites a note's columns from NoteInfoData on the row that matches its server id within the
	 * setting, and returns the number of rows changed.
	 */
	public static int updateNoteBySID(Context context,NoteInfoData ntInfo, boolean bNotify)
	{
		Uri url;
		if(bNotify){
			url = QNoteProvider.uriNoteTable;
		}
		else{
			url = QNoteProvider.uriNoteTable_NoNotify;
		}
		ContentValues cv = new ContentValues();
		int retVal = 0;
    	if(cv != null)
    	{
    		String where = "sn_id = " + ntInfo.getNoteSID() + " and n_settingID = " + ntInfo.getSettingID();
    		cv.put("sn_id", ntInfo.getNoteSID());
    		cv.put("note_name", ntInfo.getNoteName());
    		cv.put("create_time", ntInfo.getNoteCreateTime());   		
    		cv.put("update_time", ntInfo.getNoteUpdateTime());
    		cv.put("creator", ntInfo.getNoteCreator());
    		cv.put("n_bookid", ntInfo.getBookID());
    		cv.put("n_settingID", ntInfo.getSettingID());
    		cv.put("note_type", ntInfo.getNoteType());
    		cv.put("note_default_page_type", ntInfo.getNoteDefaultPageType());
    		cv.put("note_sort", ntInfo.getNoteSort());
    		cv.put("note_ver", ntInfo.getNoteVer());
    		cv.put("note_color", ntInfo.getColor());
    		cv.put("note_is_default", ntInfo.getIsDefault() ? 1 : 0);
    		cv.put("note_update_check", ntInfo.getUpdateCheck() ? 1 : 0);
    		cv.put("note_sync_done", ntInfo.getSyncDone()?1:0);
    		retVal = context.getContentResolver().update(url, cv, where, null);
    	}
    	return retVal;
	}
	
	/**
	 * Same column set as updateNoteBySID, but matched by client cn_id alone, with no setting
	 * filter.
	 */
	public static int updateNoteByCID(Context context,NoteInfoData ntInfo, boolean bNotify)
	{
		Uri url;
		if(bNotify){
			url = QNoteProvider.uriNoteTable;
		}
		else{
			url = QNoteProvider.uriNoteTable_NoNotify;
		}
		ContentValues cv = new ContentValues();
		int retVal = 0;
    	if(cv != null)
    	{
    		String where = "cn_id = " + ntInfo.getNoteCID();
    		cv.put("sn_id", ntInfo.getNoteSID());
    		cv.put("note_name", ntInfo.getNoteName());
    		cv.put("create_time", ntInfo.getNoteCreateTime());   		
    		cv.put("update_time", ntInfo.getNoteUpdateTime());
    		cv.put("creator", ntInfo.getNoteCreator());
    		cv.put("n_bookid", ntInfo.getBookID());
    		cv.put("n_settingID", ntInfo.getSettingID());
    		cv.put("note_type", ntInfo.getNoteType());
    		cv.put("note_default_page_type", ntInfo.getNoteDefaultPageType());
    		cv.put("note_sort", ntInfo.getNoteSort());
    		cv.put("note_ver", ntInfo.getNoteVer());
    		cv.put("note_color", ntInfo.getColor());
    		cv.put("note_is_default", ntInfo.getIsDefault() ? 1 : 0);
    		cv.put("note_update_check", ntInfo.getUpdateCheck() ? 1 : 0);
    		cv.put("note_sync_done", ntInfo.getSyncDone() ? 1 : 0);
    		retVal = context.getContentResolver().update(url, cv, where, null);
    	}
    	return retVal;
	}
	public static void updateSyncDataById(Context context ,int id)
	{
		ContentValues cv = new ContentValues();
    	if(cv != null)
    	{
    		String where = "sync_id = " + id;
    		cv.put("sync_is_sync", 1);
    		context.getContentResolver().update(QNoteProvider.uriSyncMeta_NoNotify, cv, where, null);
    	}
	}
	
	/**
	 * Updates only p_ver on the page with this server id in the setting, always without
	 * notification, and logs the number of rows changed.
	 */
	public static int updatePageVersionBtSid(Context context ,int pageVersion ,int serverId,int settingId)
	{
		Uri url;
		url = QNoteProvider.uriPageTable_NoNotify;
		
		ContentValues cv = new ContentValues();
		int retVal = 0;
    	if(cv != null)
    	{
    		String where = "sp_id = " + serverId + " and p_settingID = " + settingId;
    		cv.put("p_ver", pageVersion);
    		retVal = context.getContentResolver().update(url, cv, where, null);
    	}
		Log.d("updatePageVersionBtSid", "retVal  :" + retVal);
    	return retVal;
	}
	
	/**
	 * Clears p_content to NULL on one page through the notifying page URI. The other columns keep
	 * their values.
	 */
	public static void updatePageContentNullByCID(Context context, int pageID)
	{
		Uri url;
		url = QNoteProvider.uriPageTable;
		
		ContentValues cv = new ContentValues();
    	if(cv != null)
    	{
    		String where = "cp_id = " + pageID;
    		cv.putNull("p_content");
    		context.getContentResolver().update(url, cv, where, null);
    	}
	}
	
	/**
	 * Rewrites a page's columns on the row that matches its server id within the setting. The MD5
	 * digest is only written when it is non-null, so a null digest keeps the stored one. It
	 * returns the number of rows changed.
	 */
	public static int updatePageBySID(Context context,PageInfoData pageInfo, boolean bNotify)
	{
		Uri url;
		if(bNotify){
			url = QNoteProvider.uriPageTable;
		}
		else{
			url = QNoteProvider.uriPageTable_NoNotify;
		}
		ContentValues cv = new ContentValues();
		int retVal = 0;
    	if(cv != null)
    	{
    		String where = "sp_id = " + pageInfo.getServerPageID() + " and p_settingID = " + pageInfo.getSettingID();
    		cv.put("sp_id", pageInfo.getServerPageID());
    		cv.put("p_content", pageInfo.getPageContent());
    		cv.put("p_noteid", pageInfo.getNoteID());
    		cv.put("p_bookid", pageInfo.getBookID());
    		cv.put("page_name", pageInfo.getPageName());
    		cv.put("p_last_read_time", pageInfo.getLastReadTime());
    		cv.put("p_attribute", pageInfo.getPageAttribute());
    		cv.put("p_settingID", pageInfo.getSettingID());
    		cv.put("p_cover_url", pageInfo.getCoverUrl());
    		cv.put("p_type", pageInfo.getPageType());
    		cv.put("p_sort", pageInfo.getPageSort());
    		cv.put("p_ver", pageInfo.getVer());
    		cv.put("p_app_type", pageInfo.getAppTtpe());
    		cv.put("p_summary", pageInfo.getSummary());
    		cv.put("p_update_check", pageInfo.getUpdateCheck() ? 1 : 0);
    		cv.put("p_sync_done", pageInfo.getSyncDone()? 1 : 0);
    		
    		cv.put("p_create_time", pageInfo.getCreateTime());   		
    		cv.put("p_update_time", pageInfo.getUpdateTime());
    		cv.put("p_public_link", pageInfo.getPublicLink());
    		cv.put("p_page_update", pageInfo.getPageUpdate()?1:0);
    		cv.put("p_encrypt", pageInfo.getEncrypt());
    		
    		if(pageInfo.getEncrypt_code_MD5() != null){
    			cv.put("p_encrypt_code_md5", pageInfo.getEncrypt_code_MD5());
    		}
    		
    		retVal = context.getContentResolver().update(url, cv, where, null);
    	}
    	return retVal;
	}
	
	/**
	 * Applies caller-chosen columns to the page with this server id in one setting. A null cv
	 * skips the update and returns 0.
	 */
	public static int updatePageBySID(Context context,ContentValues cv, int spid, int settingID, boolean bNotify)
	{
		Uri uri;
		int retVal = 0;
    	if(cv != null)
    	{
    		if(bNotify){
    			uri = QNoteProvider.uriPageTable;
    		}
    		else{
    			uri = QNoteProvider.uriPageTable_NoNotify;
    		}
			String where = "sp_id = " + spid + " and p_settingID = " + settingID;
			retVal = context.getContentResolver().update(uri, cv, where, null);
    	}
    	return retVal;
	}
	
	/**
	 * Same as the previous overload but matches sp_id across all settings.
	 */
	public static int updatePageBySID(Context context,ContentValues cv, int spid, boolean bNotify)
	{
		Uri uri;
		int retVal = 0;
    	if(cv != null)
    	{
    		if(bNotify){
    			uri = QNoteProvider.uriPageTable;
    		}
    		else{
    			uri = QNoteProvider.uriPageTable_NoNotify;
    		}
			String where = "sp_id = " + spid;
			retVal = context.getContentResolver().update(uri, cv, where, null);
    	}
    	return retVal;
	}
	/**
	 * Rewrites a page by client cp_id. Unlike updatePageBySID it writes neither p_encrypt nor
	 * p_encrypt_code_md5, so those columns keep their stored values. Being static synchronized, it
	 * locks DBUtilityAP.class, so it never runs at the same time as the other updatePageByCID
	 * overload. The other methods here are not synchronized.
	 */
	public   synchronized static int updatePageByCID(Context context,PageInfoData pageInfo, boolean bNotify)
	{
		Uri url;
		if(bNotify){
			url = QNoteProvider.uriPageTable;
		}
		else{
			url = QNoteProvider.uriPageTable_NoNotify;
		}
		int count=0; 
		ContentValues cv = new ContentValues();
    	if(cv != null)
    	{
    		String where = "cp_id = " + pageInfo.getPageID();
    		cv.put("sp_id", pageInfo.getServerPageID());
    		cv.put("p_content", pageInfo.getPageContent());
    		cv.put("p_noteid", pageInfo.getNoteID());
    		cv.put("p_bookid", pageInfo.getBookID());
    		cv.put("page_name", pageInfo.getPageName());
    		cv.put("p_create_time", pageInfo.getCreateTime());   		
    		cv.put("p_update_time", pageInfo.getUpdateTime());
    		cv.put("p_last_read_time", pageInfo.getLastReadTime());
    		cv.put("p_attribute", pageInfo.getPageAttribute());
    		cv.put("p_settingID", pageInfo.getSettingID());
    		cv.put("p_cover_url", pageInfo.getCoverUrl());
    		cv.put("p_type", pageInfo.getPageType());
    		cv.put("p_sort", pageInfo.getPageSort());
    		cv.put("p_ver", pageInfo.getVer());
    		cv.put("p_app_type", pageInfo.getAppTtpe());
    		cv.put("p_summary", pageInfo.getSummary());
    		cv.put("p_update_check", pageInfo.getUpdateCheck() ? 1 : 0);
    		cv.put("p_sync_done", pageInfo.getSyncDone()? 1 : 0);
    		cv.put("p_public_link", pageInfo.getPublicLink());
    		cv.put("p_page_update", pageInfo.getPageUpdate()?1:0);
    		count=context.getContentResolver().update(url, cv, where, null);
    	}
    	
    	return count;
	}
	/**
	 * Applies caller-chosen columns to one page by client id, under the same class lock as the
	 * PageInfoData overload. A null cv returns 0 without an update.
	 */
	public   synchronized static  int updatePageByCID(Context context,ContentValues cv, int cpid, boolean bNotify)
	{
		Uri uri;
		int retVal = 0;
    	if(cv != null)
    	{
    		if(bNotify){
    			uri = QNoteProvider.uriPageTable;
    		}
    		else{
    			uri = QNoteProvider.uriPageTable_NoNotify;
    		}
			String where = "cp_id = " + cpid;
			retVal = context.getContentResolver().update(uri, cv, where, null);
    	}
    	return retVal;
	}
	
	/**
	 * Changes only the share type of an existing book/user pair and returns 0 when the pair has no
	 * row.
	 */
	public static int updateCoAuthor(Context context, int bookId ,int uid, int shareType)
	{
		int retVal = 0;
    	ContentValues cv = new ContentValues();
    	if(cv != null)
    	{
    		String where = "coAuthor_book_id = " + bookId + " and coAuthor_uid = " + uid;
    		cv.put("coAuthor_share_type", shareType);
    		retVal = context.getContentResolver().update(QNoteProvider.uriCoAuthor, cv, where, null);
    	}
    	return retVal;
	}
	
	/**
	 * Sets book_update_check to value on every book of the setting that has a positive server id;
	 * books with sb_id of 0 or below keep their flag. Rows left at 0 are the ones
	 * deleteAllNonUpdateBook later deletes.
	 */
	public static int updateAllBooksCheckUpdate(Context context, int settingID, int value)
	{
		int retVal = 0;
    	ContentValues cv = new ContentValues();
    	if(cv != null)
    	{
    		String where = "sb_id > 0 and book_setingID = " + settingID;
    		cv.put("book_update_check", value);
    		retVal = context.getContentResolver().update(QNoteProvider.uriBookTable_NoNotify, cv, where, null);
    	}
    	return retVal;
	}
	
	/**
	 * Sets note_update_check on one book's notes that have a positive server id, to pair with
	 * deleteAllNonUpdateNote.
	 */
	public static int updateAllNotesCheckUpdate(Context context, int cbid, int settingID, int value)
	{
		int retVal = 0;
    	ContentValues cv = new ContentValues();
    	if(cv != null)
    	{
    		String where = "n_bookid = " + cbid + " and n_settingID = " + settingID + " and sn_id > 0 ";
    		cv.put("note_update_check", value);
    		retVal = context.getContentResolver().update(QNoteProvider.uriNoteTable_NoNotify, cv, where, null);
    	}
    	return retVal;
	}
	
	/**
	 * Sets p_update_check on one note's pages that have a positive server id, to pair with
	 * deleteAllNonUpdatePage.
	 */
	public static int updateAllPagesCheckUpdate(Context context, int cnid, int settingID, int value)
	{
		int retVal = 0;
    	ContentValues cv = new ContentValues();
    	if(cv != null)
    	{
    		String where = "p_noteid = " + cnid + " and p_settingID = " + settingID + " and sp_id > 0 ";
    		cv.put("p_update_check", value);
    		retVal = context.getContentResolver().update(QNoteProvider.uriPageTable_NoNotify, cv, where, null);
    	}
    	return retVal;
	}
	
	/**
	 * Sets file_check_update on all of one page's attachments. deleteAllNonUpdateAttach removes
	 * those still at 0, and queryAttachByPageCID returns those at 1.
	 */
	public static int updateAllPageAttachCheckUpdate(Context context, int cpid, int value)
	{
		int retVal = 0;
    	ContentValues cv = new ContentValues();
    	if(cv != null)
    	{
    		String where = "page_id = " + cpid;
    		cv.put("file_check_update", value);
    		retVal = context.getContentResolver().update(QNoteProvider.uriPageAttached_NoNotify, cv, where, null);
    	}
    	return retVal;
	}
	
	public static int updatePageTodoCheckUpdate(Context context, int cpid, int value)
	{
		int retVal = 0;
    	ContentValues cv = new ContentValues();
    	if(cv != null)
    	{
    		String where = "todo_page_id = " + cpid;
    		cv.put("todo_check_update", value);
    		retVal = context.getContentResolver().update(QNoteProvider.uriTodoList_NoNotify, cv, where, null);
    	}
    	return retVal;
	}
	
	public static int updateAllTodoCheckUpdate(Context context, int settingID, int value)
	{
		int retVal = 0;
    	ContentValues cv = new ContentValues();
    	if(cv != null)
    	{
    		String where = "todo_page_id IN (SELECT cp_id from PageTable where p_settingID = " + settingID + ")";
    		cv.put("todo_check_update", value);
    		retVal = context.getContentResolver().update(QNoteProvider.uriTodoList_NoNotify, cv, where, null);
    	}
    	return retVal;
		
	}
	
	/**
	 * Sets c_check_update on one page's schedule rows; deletePageNonUpdateCalendar removes the
	 * rows left at 0.
	 */
	public static int updatePageCalendarCheckUpdate(Context context, int cpid, int value)
	{
		int retVal = 0;
    	ContentValues cv = new ContentValues();
    	if(cv != null)
    	{
    		String where = "pageid = " + cpid;
    		cv.put("c_check_update", value);
    		retVal = context.getContentResolver().update(QNoteProvider.uriSchedule_NoNotify, cv, where, null);
    	}
    	return retVal;
	}
	
	/**
	 * Marks schedule rows that overlap the window [startTime, endTime) in the setting, using the
	 * same three-case overlap test as getScheduleInfoData.
	 */
	public static int updateTimeCalendarCheckUpdate(Context context, int value, long startTime, long endTime, int settingID)
	{
		int retVal = 0;
		ContentValues cv = new ContentValues();
    	if(cv != null)
    	{
    		String where = "((starttime >= " + startTime + " and starttime < " + endTime + ") or  ( endtime <= "
    				+ endTime + " and endtime > " + startTime + ") or  ( starttime < " + startTime + " and endtime > "
    				+ endTime + " )) and pageid in (SELECT cp_id from PageTable where p_settingID = " + settingID + ")";
    		cv.put("c_check_update", value);
    		retVal = context.getContentResolver().update(QNoteProvider.uriSchedule_NoNotify, cv, where, null);
    	}
		return retVal;
	}
	
	/**
	 * Sets c_check_update on every schedule row of the setting's pages.
	 */
	public static int updateAllCalendarCheckUpdate(Context context, int settingID, int value)
	{
		int retVal = 0;
    	ContentValues cv = new ContentValues();
    	if(cv != null)
    	{
    		String where = "pageid IN (SELECT cp_id from PageTable where p_settingID = " + settingID + ")";
    		cv.put("c_check_update", value);
    		retVal = context.getContentResolver().update(QNoteProvider.uriSchedule_NoNotify, cv, where, null);
    	}
    	return retVal;
	}
	
	public static int updatePageAttachBySID(Context context,int cpid, String sid, ContentValues cv)
	{
		// The server attachment id is bound as a string argument, so any text id works without
		// escaping.
		String where = "page_id = " + cpid + " and sa_id = ?";
		return context.getContentResolver().update(QNoteProvider.uriPageAttached_NoNotify, cv, where, new String[]{sid});
	}
	
	public static int updatePageAttachByCID(Context context,int cid, ContentValues cv)
	{
		// Updates one attachment by its client id ca_id.
		String where = "ca_id = " + cid;
		return context.getContentResolver().update(QNoteProvider.uriPageAttached_NoNotify, cv, where, null);
	}
	
	public static int updateAllTagCheckUpdate(Context context, int settingID, int value)
	{
		// Sets tag_check_update on every tag of the setting. deleteAllNonUpdateTag removes the
		// tags left at 0.
		Log.d("TEST_SAVE", "[DBUtilityAP] - inside updateAllTagCheckUpdate");
		ContentValues cv = new ContentValues();
		cv.put("tag_check_update", value);
		String where = "tag_setting_id = " + settingID;
		return context.getContentResolver().update(QNoteProvider.uriTag_NoNotify, cv, where, null);
	}
	
	public static int updateTagBySID(Context context, int sid, int settingID, ContentValues cv)
	{
		Log.d("TEST_SAVE", "[DBUtilityAP] - inside updateTagBySID");
		// Applies caller-chosen columns to the tag with this server id in the setting.
		String where = "st_id = " + sid + " and tag_setting_id = " + settingID;
		return context.getContentResolver().update(QNoteProvider.uriTag_NoNotify, cv, where, null);
	}
	public static int updateTagByCID(Context context, TagInfoData tagInfo, boolean bNotify)
	{
		// Rewrites a tag by client id and setting from TagInfoData. getTagName must not be null,
		// because equals is called on it.
		Log.d("TEST_SAVE", "[DBUtilityAP] - inside updateTagByCID");
		Uri url;
		if(bNotify){
			url = QNoteProvider.uriTag;
		}
		else{
			url = QNoteProvider.uriTag_NoNotify;
		}
		ContentValues cv = new ContentValues();
		int retVal = 0;
    	if(cv != null)
    	{
    		String where = "ct_id = " + tagInfo.getTagCID() + " and tag_setting_id = " + tagInfo.getTagSettingID();
    		cv.put("st_id", tagInfo.getTagSID());
    		cv.put("ct_id", tagInfo.getTagCID());
    		
    		// An empty name is stored as a single space, so tag_name never holds an empty string
    		// from this path.
    		if(tagInfo.getTagName().equals("")){
    			cv.put("tag_name", " ");
    		}
    		else{
    			cv.put("tag_name", tagInfo.getTagName());
    		}

    		
    		cv.put("page_number", tagInfo.getTagPageNumber());
    		cv.put("tag_setting_id", tagInfo.getTagSettingID());
    		cv.put("tag_check_update", tagInfo.isUpdateCheck()?1:0);
    		cv.put("tag_user_id", tagInfo.getTagUserID());
    		retVal = context.getContentResolver().update(url, cv, where, null);
    	}
    	return retVal;
	}
	
	/**
	 * Updates one to-do row matched by page and task id. The task id is bound as an argument;
	 * bNotify picks the URI.
	 */
	public static int updateToDoByTaskID(Context context, ContentValues cv, String taskID, int cpid, boolean bNotify)
	{
		Uri uri;
		if(bNotify)
			uri = QNoteProvider.uriTodoList;
		else
			uri = QNoteProvider.uriTodoList_NoNotify;
		String where = "todo_page_id = " + cpid + " and todo_task_id = ?";
		return context.getContentResolver().update(uri, cv, where, new String[]{taskID});
	}
	
	public static int updateCalendarByCalID(Context context, ContentValues cv, String calendarID, int cpid)
	{
		// Updates one schedule row matched by page and calendar id, bound as an argument, without
		// notification.
		String where = "pageid = " + cpid + " and c_calendar_id = ?";
		return context.getContentResolver().update(QNoteProvider.uriSchedule_NoNotify, cv, where, new String[]{calendarID});
	}
	
	public static int updateImgCacheByUrl(Context context, ContentValues cv, String url)
	{
		// Updates the cache row(s) with this URL, without notification.
		String where = "img_cache_url = ?";
		return context.getContentResolver().update(QNoteProvider.uriImgCache_NoNotify, cv, where, new String[]{url});
	}
	
	public static int updateImgCacheByFile(Context context, ContentValues cv, String file)
	{
		// Updates the cache row(s) with this file, without notification.
		String where = "img_cache_file = ?";
		return context.getContentResolver().update(QNoteProvider.uriImgCache_NoNotify, cv, where, new String[]{file});
	}
	
	public static int clearAllBooksSID(Context context, int settingID)
	{
    	// Resets every book of the setting to server id -1 and not synced. deleteNonUploadData
    	// later deletes non-trial books whose sb_id is -1.
    	ContentValues cv = new ContentValues();
    	cv.put("sb_id", -1);
    	cv.put("bk_sync_done", 0);
    	String where = "book_setingID = " + settingID;
		return context.getContentResolver().update(QNoteProvider.uriBookTable_NoNotify, cv, where, null);
	}	
	
	public static int clearAllNotesSID(Context context, int settingID)
	{
    	// Resets every note of the setting to server id -1 and note_sync_done 0.
    	ContentValues cv = new ContentValues();
    	cv.put("sn_id", -1);
    	cv.put("note_sync_done", 0);
    	String where = "n_settingID = " + settingID;
		return context.getContentResolver().update(QNoteProvider.uriNoteTable_NoNotify, cv, where, null);
	}
	
	public static int clearAllPagesSID(Context context, int settingID)
	{
    	// Resets every page of the setting to server id -1 and p_sync_done 0.
    	ContentValues cv = new ContentValues();
    	cv.put("sp_id", -1);
    	cv.put("p_sync_done", 0);
    	String where = "p_settingID = " + settingID;
		return context.getContentResolver().update(QNoteProvider.uriPageTable_NoNotify, cv, where, null);
	}
	
	public static int clearAllAttachmentsSID(Context context, int settingID)
	{
    	ContentValues cv = new ContentValues();
    	// Blanks the server id of every attachment on the setting's pages. deleteNonUploadData
    	// matches attachments with sa_id = ''.
    	cv.put("sa_id", "");
    	String where = "page_id IN( SELECT cp_id from PageTable where p_settingID = " + settingID + ")";
		return context.getContentResolver().update(QNoteProvider.uriPageAttached_NoNotify, cv, where, null);
	}
	
	public static int updateAllEncryptCodeAndContent(Context context){
    	ContentValues cv = new ContentValues();
    	// Applies to pages with p_encrypt = 1 in every setting: it clears their code and content
    	// and sets p_ver to -1.
    	String where = "p_encrypt = 1";
    	cv.putNull("p_encrypt_code");
    	cv.putNull("p_content");
    	cv.put("p_ver", -1);
		return context.getContentResolver().update(QNoteProvider.uriPageTable, cv, where, null);
	}
	
	public static int updateEncryptCodeNull(Context context,String cpid)
	{
    	ContentValues cv = new ContentValues();
    	// cpid is a String spliced into the selection as it is, so it must be numeric text.
    	String where = "cp_id = " + cpid;
    	cv.putNull("p_encrypt_code");
		return context.getContentResolver().update(QNoteProvider.uriPageTable, cv, where, null);
	}
	
	/* Delete data  */
	public static void deleteBookByBookCID(Context context,int cbId)
	{
		// Removes the book's CoAuthor rows, then the book row itself. This method issues no delete
		// for the book's notes or pages; deleteNoteByBookCID and deletePageByBookCID do that.
		deleteCoAuthorByBookCID(context, cbId);
		String where = "cb_id=" + cbId;
		context.getContentResolver().delete(QNoteProvider.uriBookTable, where, null);
	}
	
	public static void deleteNoteByNoteCID(Context context,int cnId)
	{
		// Deletes one note by client id; its pages are handled by deletePageByNoteCID.
		String where = "cn_id=" + cnId;
		context.getContentResolver().delete(QNoteProvider.uriNoteTable, where, null);
	}
	
	public static void deleteNoteByBookCID(Context context,int cbId)
	{
		// Deletes every note of one book.
		String where = "n_bookid=" + cbId;
		context.getContentResolver().delete(QNoteProvider.uriNoteTable, where, null);
	}
	
	public static void deletePageByPageCID(Context context,int cpId)
	{
		// Removes the page's attachments, tag links, to-do rows and schedule rows before the page
		// row itself. It then notifies uriPageTableForWidget as well as the page URI used for the
		// delete.
		deleteAttachByPageCID(context, cpId);
		deleteTagMapByPageCID(context, cpId);
		deleteTodoListByPageID(context, cpId);
		deleteCalendarByPageID(context,cpId);
		String where = "cp_id=" + cpId;
		context.getContentResolver().delete(QNoteProvider.uriPageTable, where, null);
		context.getContentResolver().notifyChange(QNoteProvider.uriPageTableForWidget, null);
	}
	
	public static void deletePageByNoteCID(Context context,int cnId)
	{
		// The dependent deletes run first because their subqueries join through PageTable on
		// p_noteid. Once the page rows are gone, those subqueries would match nothing and the
		// child rows would remain.
		deleteAttachByNoteCID(context, cnId);
		deleteTagMapByNoteCID(context, cnId);
		deleteToDoListByNoteCID(context, cnId);
		deleteCalendarByNoteID(context, cnId);
		String where = "p_noteid=" + cnId;
		context.getContentResolver().delete(QNoteProvider.uriPageTable, where, null);
		context.getContentResolver().notifyChange(QNoteProvider.uriPageTableForWidget, null);
	}
	
	public static void deletePageByBookCID(Context context,int cbId)
	{
		// Same order for a whole book: attachments, tag links, to-do rows and schedule rows are
		// removed while the PageTable rows they join on still exist.
		deleteAttachByBookCID(context, cbId);
		deleteTagMapByBookCID(context, cbId);
		deleteToDoListByBookCID(context, cbId);
		deleteCalendarByBookID(context,cbId);
		String where = "p_bookid=" + cbId;
		context.getContentResolver().delete(QNoteProvider.uriPageTable, where, null);
		context.getContentResolver().notifyChange(QNoteProvider.uriPageTableForWidget, null);
	}
	
	public static int deleteAttachByPageCID(Context context,int cpId)
	{
		// Deletes all attachments of one page and returns the count.
		String where = "page_id=" + cpId;
		return context.getContentResolver().delete(QNoteProvider.uriPageAttached, where, null);
	}

	public static int deleteAttachByCID(Context context,int cid)
	{
		// Deletes one attachment by client id ca_id.
		String where = "ca_id=" + cid;
		return context.getContentResolver().delete(QNoteProvider.uriPageAttached, where, null);
	}

	
	public static int deleteAttachByNoteCID(Context context,int cnid)
	{
		// Deletes the attachments of every page in one note, found by joining PageAttached to
		// PageTable.
		String where = "page_id IN (SELECT PageAttached.page_id from PageAttached,PageTable where PageAttached.page_id = PageTable.cp_id and PageTable.p_noteid = "
				+ cnid + ")";
		return context.getContentResolver().delete(QNoteProvider.uriPageAttached, where, null);
	}
	
	public static int deleteAttachByBookCID(Context context,int cbid)
	{
		// Same deletion for every page in one book.
		String where = "page_id IN (SELECT PageAttached.page_id from PageAttached,PageTable where PageAttached.page_id = PageTable.cp_id and PageTable.p_bookid = "
				+ cbid + ")";
		return context.getContentResolver().delete(QNoteProvider.uriPageAttached, where, null);
	}
	
	public static int deleteAllNonUpdateAttach(Context context,int cpid)
	{
		// Sweeps the attachments of one page that are still at file_check_update 0 after
		// updateAllPageAttachCheckUpdate.
		String where = "page_id=" + cpid + " and file_check_update = 0";
		return context.getContentResolver().delete(QNoteProvider.uriPageAttached, where, null);
	}
	
	public static int deleteTagMapByPageCID(Context context,int cpId)
	{
		// Deletes every tag link of one page.
		String where = "page_id=" + cpId;
		return context.getContentResolver().delete(QNoteProvider.uriPageTagMap, where, null);
	}
	
	public static int deleteTagByTagCID(Context context,int ctid)
	{
		// Deletes the tag row only; its PageTagMap links are removed by deleteTagMapByTagCID.
		String where = "ct_id=" + ctid;
		return context.getContentResolver().delete(QNoteProvider.uriTag, where, null);
	}
	
	public static int deleteTagMapByTagCID(Context context,int ctid)
	{
		// Removes every link to one tag, without notification.
		String where = "tag_id=" + ctid;
		return context.getContentResolver().delete(QNoteProvider.uriPageTagMap_NoNotify, where, null);
	}
	
	public static int deleteTagMapByNoteCID(Context context,int cnid)
	{
		// Removes the tag links of every page in one note.
		String where = "page_id IN (SELECT PageTagMap.page_id from PageTagMap,PageTable where PageTagMap.page_id = PageTable.cp_id and PageTable.p_noteid = "
				+ cnid + ")";
		return context.getContentResolver().delete(QNoteProvider.uriPageTagMap, where, null);
	}
	
	public static int deleteTagMapByBookCID(Context context,int cbid)
	{
		// Removes the tag links of every page in one book.
		String where = "page_id IN (SELECT PageTagMap.page_id from PageTagMap,PageTable where PageTagMap.page_id = PageTable.cp_id and PageTable.p_bookid = "
				+ cbid + ")";
		return context.getContentResolver().delete(QNoteProvider.uriPageTagMap, where, null);
	}
	
	public static int deleteSpecificTagMap(Context context,int cpId, int tagId)
	{
		// Removes one page-tag link, without notification.
		String where = "page_id=" + cpId + " and tag_id = " + tagId;
		return context.getContentResolver().delete(QNoteProvider.uriPageTagMap_NoNotify, where, null);
	}
	
	public static int deleteShareMember(Context context,int settingId)
	{
		// Deletes every share member of a setting.
		String where = "share_setting_id=" + settingId;
		return context.getContentResolver().delete(QNoteProvider.uriShareMember, where, null);
	}
	
	public static int deleteCoAuthorByBookCID(Context context,int cbid)
	{
		// Deletes every co-author row of a book.
		String where = "coAuthor_book_id=" + cbid;
		return context.getContentResolver().delete(QNoteProvider.uriCoAuthor, where, null);
	}
	
	public static int deleteAllTags(Context context,int settingId)
	{
		// Deletes every tag of a setting.
		String where = "tag_setting_id=" + settingId;
		return context.getContentResolver().delete(QNoteProvider.uriTag, where, null);
	}
	
	public static int deleteCoAuthor(Context context,int cbid, int uid)
	{
		// Deletes one co-author pair.
		String where = "coAuthor_book_id=" + cbid + " and coAuthor_uid = " + uid;
		return context.getContentResolver().delete(QNoteProvider.uriCoAuthor, where, null);
	}
	
	public static int deleteSyncMeta(Context context,int syncId)
	{
		// Deletes one sync metadata row by sync_id.
		String where = "sync_id=" + syncId;
		return context.getContentResolver().delete(QNoteProvider.uriSyncMeta_NoNotify, where, null);
	}
	
	public static int deleteTodoByTaskID(Context context, String taskID, int settingID, boolean bNotify)
	{
		Uri uri;
		if(bNotify)
			uri = QNoteProvider.uriTodoList;
		else
			uri = QNoteProvider.uriTodoList_NoNotify;
		// The task id is bound as an argument, while the setting limit goes through the page
		// subquery.
		String where = "todo_task_id = ?"
				+ " and todo_page_id in (SELECT cp_id from PageTable where p_settingID = " + settingID + ")";
		return context.getContentResolver().delete(uri, where, new String[]{taskID});
	}
	
	public static int deleteSyncMetaNotNeeded(Context context)
	{
		// Keeps only the rows whose sync_action has bit 8192 set, the same rows
		// queryAllModifiedSyncData returns.
		String where = "(sync_action & 8192) != 8192";
		return context.getContentResolver().delete(QNoteProvider.uriSyncMeta_NoNotify, where, null);
	}
	
	public static int deleteAllBooks(Context context,int settingId)
	{
		// Deletes every book of a setting without touching its notes or pages.
		String where = "book_setingID=" + settingId;
		return context.getContentResolver().delete(QNoteProvider.uriBookTable, where, null);
	}
	
	public static int deleteAllNotes(Context context,int settingId)
	{
		// Deletes every note of a setting.
		String where = "n_settingID=" + settingId;
		return context.getContentResolver().delete(QNoteProvider.uriNoteTable, where, null);
	}
	
	public static int deleteAllPages(Context context,int settingId)
	{
		// Deletes every page of a setting.
		String where = "p_settingID=" + settingId;
		return context.getContentResolver().delete(QNoteProvider.uriPageTable, where, null);
	}
	
	public static int deleteCalendarByPageID(Context context, int cpid)
	{
		// Deletes every schedule row of one page.
		String where = "pageid=" + cpid;
		return context.getContentResolver().delete(QNoteProvider.uriSchedule, where, null);
	}
	
	public static int deleteCalendarByNoteID(Context context, int cnid)
	{
		// Deletes the schedule rows of every page in one note.
		String where = "pageid IN (SELECT ScheduleTable.pageid from ScheduleTable,PageTable where ScheduleTable.pageid = PageTable.cp_id and PageTable.p_noteid = "
				+ cnid + ")";
		return context.getContentResolver().delete(QNoteProvider.uriSchedule, where, null);
	}
	
	public static int deleteCalendarByBookID(Context context, int cbid)
	{
		// Deletes the schedule rows of every page in one book.
		String where = "pageid IN (SELECT ScheduleTable.pageid from ScheduleTable,PageTable where ScheduleTable.pageid = PageTable.cp_id and PageTable.p_bookid = "
				+ cbid + ")";
		return context.getContentResolver().delete(QNoteProvider.uriSchedule, where, null);
	}
	

	public static int deleteTodoListByPageID(Context context, int cpid)
	{
		// Deletes every to-do row of one page.
		String where = "todo_page_id=" + cpid;
		return context.getContentResolver().delete(QNoteProvider.uriTodoList, where, null);
	}
	
	public static int deleteToDoListByNoteCID(Context context, int cnid)
	{	
			// Deletes the to-do rows of every page in one note.
			String where = "todo_page_id IN (SELECT TodoListTable.todo_page_id from TodoListTable,PageTable where TodoListTable.todo_page_id = PageTable.cp_id and PageTable.p_noteid = "
					+ cnid + ")";
			return context.getContentResolver().delete(QNoteProvider.uriTodoList, where, null);
	}
	
	public static int deleteToDoListByBookCID(Context context, int cbid)
	{	
			// Deletes the to-do rows of every page in one book.
			String where = "todo_page_id IN (SELECT TodoListTable.todo_page_id from TodoListTable,PageTable where TodoListTable.todo_page_id = PageTable.cp_id and PageTable.p_bookid = "
					+ cbid + ")";
		return context.getContentResolver().delete(QNoteProvider.uriTodoList, where, null);
	}
	
	public static int deleteAllTodoList(Context context)
	{
		// A null selection deletes every to-do row in every setting.
		String where = null;
		return context.getContentResolver().delete(QNoteProvider.uriTodoList_NoNotify, where, null);
	}
	
	public static int deleteCalendarByTimeInterval(Context context, long startTime, long endTime, int settingID)
	{
		// Deletes schedule rows overlapping [startTime, endTime) in the setting, using the overlap
		// test explained in getScheduleInfoData.
		String where = "((starttime >= " + startTime + " and starttime < " + endTime + ") or  ( endtime <= " + endTime
				+ " and endtime > " + startTime + ") or  ( starttime < " + startTime + " and endtime > " + endTime
				+ " )) and pageid in (SELECT cp_id from PageTable where p_settingID = " + settingID + ")";
		return context.getContentResolver().delete(QNoteProvider.uriSchedule, where, null);
	}
	
	/**
	 * Deletes, in order, the pages, then the notes, then the books still marked
	 * book_update_check=0 in the setting. The order matters: the page and note subqueries select
	 * from BookTable, so deleting the books first would leave their pages and notes behind. Tag
	 * links, attachments, to-do and schedule rows of those pages are not removed here.
	 */
	public static int deleteAllNonUpdateBook(Context context,int settingID)
	{	
		
		//Delete page where page notes in non update books
		String pageWhere = "p_bookid IN (SELECT cb_id from BookTable where book_update_check = 0 and book_setingID = "
				+ settingID + ")";
		context.getContentResolver().delete(QNoteProvider.uriPageTable_NoNotify, pageWhere, null);
		
		//Delete note where note books in non update books 
		String noteWhere = "n_bookid IN (SELECT cb_id from BookTable where book_update_check = 0 and book_setingID = " + settingID
				+ ")";
		context.getContentResolver().delete(QNoteProvider.uriNoteTable_NoNotify, noteWhere, null);
		
		String where = "book_update_check = 0 and book_setingID = " + settingID;
		return context.getContentResolver().delete(QNoteProvider.uriBookTable_NoNotify, where, null);
	}
	
	public static int deleteAllNonUpdateNote(Context context, int cbid ,int settingID)
	{
		// Deletes the pages of the unchecked notes first, because the page subquery reads
		// NoteTable, and then the notes themselves.
		String pageWhere = "p_noteid IN (SELECT cn_id from NoteTable where note_update_check = 0 and n_settingID = "
				+ settingID + " and n_bookid = " + cbid + ")";
		context.getContentResolver().delete(QNoteProvider.uriPageTable_NoNotify, pageWhere, null);
		
		String where = "note_update_check = 0 and n_settingID = " + settingID + " and n_bookid = " + cbid;
		return context.getContentResolver().delete(QNoteProvider.uriNoteTable_NoNotify, where, null);
	}
	
	public static int deleteAllNonUpdatePage(Context context, int cnid, int settingID)
	{
		// Deletes one note's pages that are still at p_update_check 0.
		String where = "p_update_check = 0 and p_settingID = " + settingID + " and p_noteid = " + cnid;
		return context.getContentResolver().delete(QNoteProvider.uriPageTable_NoNotify, where, null);			
	}
	public static int deleteAllNonUpdateTagMapByPagesInBook(Context context, int cbid)
	{
		// Must run before the unchecked pages are deleted, because it finds them through
		// PageTable.p_update_check.
		String where = "page_id IN (SELECT PageTagMap.page_id from PageTagMap,PageTable where PageTagMap.page_id = PageTable.cp_id and PageTable.p_bookid = "
				+ cbid + " and PageTable.p_update_check = 0)";
		return context.getContentResolver().delete(QNoteProvider.uriPageTagMap_NoNotify, where, null);
	}
	public static int deleteAllNonUpdateTagMapByPagesInNote(Context context, int cnid)
	{
		// Same sweep limited to the pages of one note.
		String where = "page_id IN (SELECT PageTagMap.page_id from PageTagMap,PageTable where PageTagMap.page_id = PageTable.cp_id and PageTable.p_noteid = "
				+ cnid + " and PageTable.p_update_check = 0)";
		return context.getContentResolver().delete(QNoteProvider.uriPageTagMap_NoNotify, where, null);
	}
	public static int deleteAllNonUpdateTag(Context context, int settingID)
	{
		// Deletes the setting's tags still at tag_check_update 0.
		String where = "tag_check_update = 0 and tag_setting_id = " + settingID;
		return context.getContentResolver().delete(QNoteProvider.uriTag_NoNotify, where, null);
	}
	public static int deleteAllNonUpdateTodo(Context context, int settingID)
	{
		String where = "todo_check_update = 0 and todo_page_id IN (SELECT cp_id from PageTable where p_settingID = "
				+ settingID + ")";
		return context.getContentResolver().delete(QNoteProvider.uriTodoList_NoNotify, where, null);
	}
	
	public static int deletePageNonUpdateTodo(Context context, int cpid)
	{
		String where = "todo_check_update = 0 and todo_page_id = " + cpid;
		return context.getContentResolver().delete(QNoteProvider.uriTodoList_NoNotify, where, null);	}
	
	public static int deleteAllNonUpdateCalendar(Context context, int settingID)
	{
		// Deletes the setting's schedule rows still at c_check_update 0.
		String where = "c_check_update = 0 and pageid IN (SELECT cp_id from PageTable where p_settingID = " + settingID
				+ ")";
		return context.getContentResolver().delete(QNoteProvider.uriSchedule_NoNotify, where, null);
	}
	public static int deletePageNonUpdateCalendar(Context context, int cpid)
	{
		// Deletes one page's schedule rows still at c_check_update 0.
		String where = "c_check_update = 0 and pageid = " + cpid;
		return context.getContentResolver().delete(QNoteProvider.uriSchedule_NoNotify, where, null);
	}
	
	public static int deleteAllSyncMeta(Context context){
		// A null selection deletes every sync metadata row.
		return context.getContentResolver().delete(QNoteProvider.uriSyncMeta_NoNotify, null, null);
	}
	
	public static int delete(Context context){
		// Deletes every sync metadata row, the same as deleteAllSyncMeta.
		return context.getContentResolver().delete(QNoteProvider.uriSyncMeta_NoNotify, null, null);
	}
	
	public static int deleteImgCacheByUrl(Context context,String url){
		// Deletes the cache row(s) with this URL; the URL is bound as an argument.
		String where = "img_cache_url = ?";
		return context.getContentResolver().delete(QNoteProvider.uriImgCache_NoNotify, where, new String[]{url});
	}	
	
	/**
	 * Removes a setting and all its data. If the trial setting's Settings_TargetBindNasID points
	 * at this setting, that link is reset to -1 first. Co-author, tag map and attachment rows are
	 * then deleted through subqueries that still need the BookTable and PageTable rows, so they
	 * run before deleteAllPages and deleteAllBooks. It returns the number of Settings rows
	 * deleted.
	 */
	public static int deleteServerSetting(Context context,int settingID){
		Cursor trialCur = queryTrialSettingsCursor(context);
		if( trialCur.getCount()>0 
				&& getFieldID(trialCur, "Settings_TargetBindNasID") 
				== settingID ){
			
			ContentValues cv = new ContentValues();
			cv.put("Settings_TargetBindNasID", -1);
			updateSettings(context, getFieldID(trialCur,"Settings_ID"), cv);
		}
		trialCur.close();
		
		// CoAuthor has no setting column, so rows are found through their book's book_setingID.
		String sql = "coAuthor_id IN (SELECT CoAuthor.coAuthor_id from CoAuthor,BookTable where CoAuthor.coAuthor_book_id = BookTable.cb_id and BookTable.book_setingID = "
				+ settingID + ")";
		context.getContentResolver().delete(QNoteProvider.uriCoAuthor, sql, null);
		
		sql = "page_id IN (SELECT PageTagMap.page_id from PageTagMap,PageTable where PageTagMap.page_id = PageTable.cp_id and PageTable.p_settingID = "
				+ settingID + ")";
		context.getContentResolver().delete(QNoteProvider.uriPageTagMap, sql, null);
		
		sql = "page_id IN (SELECT PageAttached.page_id from PageAttached,PageTable where PageAttached.page_id = PageTable.cp_id and PageTable.p_settingID = "
				+ settingID + ")";
		context.getContentResolver().delete(QNoteProvider.uriPageAttached, sql, null);
		
		deleteAllTags(context, settingID);
		deleteShareMember(context, settingID);
		deleteAllPages(context, settingID);
		deleteAllNotes(context, settingID);
		deleteAllBooks(context, settingID);
		
		String where = "Settings_ID=" + settingID;
		return context.getContentResolver().delete(QNoteProvider.uriSettings, where, null);
	}
	
	/**
	 * For every non-trial setting, deletes the data that has no server id (-1 or ''), child tables
	 * before their parents. Co-authors go before books. To-do, schedule, tag map and attachment
	 * rows go before the PageTable rows their subqueries select. Tag links go before the tags with
	 * st_id -1. Notes with sn_id -1 are deleted independently of their pages.
	 */
	public static void deleteNonUploadData(Context context)
	{
		String sql;
		
		sql = "coAuthor_book_id IN (SELECT cb_id from BookTable where sb_id= -1 and book_setingID IN ( SELECT Settings_ID from Settings where Settings_TrialVersion <> 1))";
		context.getContentResolver().delete(QNoteProvider.uriCoAuthor_NoNotify, sql, null);
		
		sql = "sb_id = -1 and book_setingID IN ( SELECT Settings_ID from Settings where Settings_TrialVersion <> 1)";
		context.getContentResolver().delete(QNoteProvider.uriBookTable_NoNotify, sql, null);
		
		sql = "sn_id = -1 and n_settingID IN ( SELECT Settings_ID from Settings where Settings_TrialVersion <> 1)";
		context.getContentResolver().delete(QNoteProvider.uriNoteTable_NoNotify, sql, null);
		
		sql = "todo_page_id IN (SELECT cp_id from PageTable where sp_id= -1 and p_settingID IN ( SELECT Settings_ID from Settings where Settings_TrialVersion <> 1))";
		context.getContentResolver().delete(QNoteProvider.uriTodoList_NoNotify, sql, null);
		
		sql = "pageid IN (SELECT cp_id from PageTable where sp_id= -1 and p_settingID IN ( SELECT Settings_ID from Settings where Settings_TrialVersion <> 1))";
		context.getContentResolver().delete(QNoteProvider.uriSchedule_NoNotify, sql, null);
		
		sql = "page_id IN (SELECT cp_id from PageTable where sp_id= -1 and p_settingID IN ( SELECT Settings_ID from Settings where Settings_TrialVersion <> 1))";
		context.getContentResolver().delete(QNoteProvider.uriPageTagMap_NoNotify, sql, null);
		
		sql = "tag_id IN (SELECT ct_id from Tag where st_id= -1 and tag_setting_id IN ( SELECT Settings_ID from Settings where Settings_TrialVersion <> 1))";
		context.getContentResolver().delete(QNoteProvider.uriPageTagMap_NoNotify, sql, null);
				
		sql = "st_id = -1  and tag_setting_id IN ( SELECT Settings_ID from Settings where Settings_TrialVersion <> 1)";
		context.getContentResolver().delete(QNoteProvider.uriTag_NoNotify, sql, null);
		
		sql = "page_id IN (SELECT cp_id from PageTable where sp_id= -1 and p_settingID IN ( SELECT Settings_ID from Settings where Settings_TrialVersion <> 1))";
		context.getContentResolver().delete(QNoteProvider.uriPageAttached_NoNotify, sql, null);
		
		sql = "sa_id = '' and page_id IN (SELECT cp_id from PageTable where sp_id= -1 and p_settingID IN ( SELECT Settings_ID from Settings where Settings_TrialVersion <> 1))";
		context.getContentResolver().delete(QNoteProvider.uriPageAttached_NoNotify, sql, null);
		
		sql = "sp_id = -1 and p_settingID IN ( SELECT Settings_ID from Settings where Settings_TrialVersion <> 1)";
		context.getContentResolver().delete(QNoteProvider.uriPageTable_NoNotify, sql, null);
	}
	
	
	/**
	 * Does the same cascade as deleteServerSetting, including unbinding the trial setting, but
	 * keeps the Settings row itself and returns nothing.
	 */
	public static void deleteOldUserSettings(Context context,int settingID)
	{
		Cursor trialCur = queryTrialSettingsCursor(context);
		if( trialCur.getCount()>0
				&& getFieldID(trialCur, "Settings_TargetBindNasID") 
				== settingID ){
			ContentValues cv = new ContentValues();
			cv.put("Settings_TargetBindNasID", -1);
			updateSettings(context, getFieldID(trialCur,"Settings_ID"), cv);
		}
		trialCur.close();
			
		String sql = "coAuthor_id IN (SELECT CoAuthor.coAuthor_id from CoAuthor,BookTable where CoAuthor.coAuthor_book_id = BookTable.cb_id and BookTable.book_setingID = "
				+ settingID + ")";
		context.getContentResolver().delete(QNoteProvider.uriCoAuthor, sql, null);
		
		sql = "page_id IN (SELECT PageTagMap.page_id from PageTagMap,PageTable where PageTagMap.page_id = PageTable.cp_id and PageTable.p_settingID = "
				+ settingID + ")";
		context.getContentResolver().delete(QNoteProvider.uriPageTagMap, sql, null);
		
		sql = "page_id IN (SELECT PageAttached.page_id from PageAttached,PageTable where PageAttached.page_id = PageTable.cp_id and PageTable.p_settingID = "
				+ settingID + ")";
		context.getContentResolver().delete(QNoteProvider.uriPageAttached, sql, null);
		
		deleteAllTags(context, settingID);
		deleteShareMember(context, settingID);
		deleteAllPages(context, settingID);
		deleteAllNotes(context, settingID);
		deleteAllBooks(context, settingID);
	}
	
	/* Returns the field value of the last row, or -1 / null if the cursor is empty */
	public static int getFieldID(Cursor c, String field){
		int id = -1;
		// Each row overwrites id, so with several matches the last row wins, and afterwards the
		// cursor sits past its last row. Callers that read it again must reposition it.
		if (c.moveToFirst()) {
	        do {
	        	id = c.getInt(c.getColumnIndex(field));
	        } while(c.moveToNext());
	    }
		return id;
	}
	/**
	 * Returns the column text of the cursor's last row, or null when the cursor is empty or that
	 * value is NULL. The cursor is left past its last row.
	 */
	public static String getFieldText(Cursor c, String field){
		String text = null;
		if (c.moveToFirst()) {
	        do {
	        	text = c.getString(c.getColumnIndex(field));
	        } while(c.moveToNext());
	    }
		return text;
	}
	
	public static void updateSettings(Context context, int settingID,  ContentValues cv)
	{
		Cursor cur;
		String selection = "Settings_ID = " + settingID;
		// Applies cv to one settings row and then queries that row again. The second cursor is
		// closed without being read.
		context.getContentResolver().update(QNoteProvider.uriSettings, cv, selection, null);
		cur = context.getContentResolver().query(QNoteProvider.uriSettings, null, selection, null,null);
		cur.close();
	}
	
	public static void clearCurrentSettings(Context context)
	{
		ContentValues cv = new ContentValues();
		cv.put("Settings_Current_User", 0);
		// With no selection, every settings row gets Settings_Current_User 0, so afterwards no
		// setting is current until one is set to 1 again.
		context.getContentResolver().update(QNoteProvider.uriSettings, cv, null, null);
	}	
	
	public static Cursor querySettingsCursor(Context context, int settingID)
	{
		Cursor cur;
		String where = "Settings_ID = " + settingID;
		// The cursor is moved to its first row when it has one, so callers can read it without
		// calling moveToFirst. The caller must close it.
		cur = context.getContentResolver().query(QNoteProvider.uriSettings, null, where, null,null);
		
		if (cur != null && cur.getCount() != 0)
  		{
  			cur.moveToFirst();
  		}
		return cur;
	}	
	
	public static Cursor queryCurrentSettingsCursor(Context context)
	{
		// Selects the setting(s) flagged as the current user. getCurrentSettingID reads the first
		// of them.
		String where = "Settings_Current_User = 1";
		return context.getContentResolver().query(QNoteProvider.uriSettings, null, where, null,null);
	}	
	
	public static Cursor queryTrialSettingsCursor(Context context)
	{
		// Selects the trial setting(s). deleteServerSetting, deleteOldUserSettings and
		// getTrialSettingID read from this.
		String where = "Settings_TrialVersion = 1";
		return context.getContentResolver().query(QNoteProvider.uriSettings, null, where, null,null);
	}
	
	public static Cursor queryTodoByTaskID(Context context, String taskID)
	{
		// Looks up to-do rows by task id in every setting, with the id bound as an argument.
		String where = "todo_task_id = ?";
		return context.getContentResolver().query(QNoteProvider.uriTodoList, null, where, new String[]{taskID},null);
	}
	
	public static Cursor queryCalendarByCalID(Context context, String calendarID)
	{
		// Looks up schedule rows by calendar id in every setting.
		String where = "c_calendar_id = ?";
		return context.getContentResolver().query(QNoteProvider.uriSchedule, null, where, new String[]{calendarID},null);
	}
	
	
	/**
	 * Returns the largest book_sort in the setting, taken from row 0 of queryAllBooksCursor's
	 * descending order, or 0 when the setting has no books.
	 */
	public static int getMaxBookSort(Context context, int settingID)
	{
		int sort = 0;
		Cursor cur = queryAllBooksCursor(context,settingID);
		if(cur.getCount()>0){
			cur.moveToFirst();
			sort = cur.getInt(cur.getColumnIndex("book_sort"));
		}
		cur.close();
		return sort;
	}
	
	/**
	 * Returns the highest note_sort in one book, or 0 for an empty book.
	 */
	public static int getMaxNoteSort(Context context, int cbid)
	{
		int sort = 0;
		String[] projection = {"note_sort"};
		Cursor cur = queryNotesCursorByBookID(context,cbid,projection);
		if(cur.getCount()>0){
			cur.moveToFirst();
			sort = cur.getInt(cur.getColumnIndex("note_sort"));
		}
		cur.close();
		return sort;
	}
	
	/**
	 * Returns the highest p_sort in one note, or 0 for an empty note.
	 */
	public static int getMaxPageSort(Context context, int cnid)
	{
		int sort = 0;
		Cursor cur = queryPageCursorByNoteID(context,cnid);
		if(cur.getCount()>0){
			cur.moveToFirst();
			sort = cur.getInt(cur.getColumnIndex("p_sort"));
		}
		cur.close();
		return sort;
	}
	
	/**
	 * Builds one map per schedule row that overlaps [startTime, endTime) in the setting. A row
	 * matches if it starts inside the window, ends inside it, or spans it. With a window of 100 to
	 * 200, rows 150–250, 50–150 and 50–250 match, while 50–100 does not, because its end is not
	 * after 100. Times are epoch milliseconds; DateFormat.format accepts a Number as millis and
	 * uses the default time zone.
	 */
	public static ArrayList<HashMap<String,String>> getScheduleInfoData(Long startTime,Long endTime,Context mContext,int settingID) 
	{
		 ArrayList<HashMap<String, String>> mScheduleList = new ArrayList<HashMap<String, String>>();
		 SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd");
		 SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
		 String query = "((starttime >= " + startTime + " and starttime < " + endTime + ") or  ( endtime <= " + endTime
				+ " and endtime > " + startTime + ") or  ( starttime < " + startTime + " and endtime > " + endTime
				+ " )) and pageid in (SELECT cp_id from PageTable where p_settingID = " + settingID + ")";
		 Cursor cursor = mContext.getContentResolver().query(QNoteProvider.uriSchedule, null, query, null,null);
		 if(cursor != null && cursor.getCount() > 0){
			 cursor.moveToFirst();
			 do{
				
				 String startDate= sdfDate.format(cursor.getLong(cursor.getColumnIndex("starttime")));
				 String endDate = sdfDate.format(cursor.getLong(cursor.getColumnIndex("endtime")));
				 String stime = sdfTime.format(cursor.getLong(cursor.getColumnIndex("starttime")));
				 String etime = sdfTime.format(cursor.getLong(cursor.getColumnIndex("endtime")));
				 
	
				 HashMap<String, String> map = new HashMap<String, String>();                
	             // PageId and calendar_id are copied as text, and Description comes from the
	             // descript column. Consumers read these exact map keys.
	             map.put("PageId", cursor.getString(cursor.getColumnIndex("pageid")) );                
	             map.put("StartDate",startDate); 
	             map.put("EndDate", endDate );
	             map.put("StartTime", stime  );
	             map.put("EndTime", etime  );
	             map.put("Description",cursor.getString(cursor.getColumnIndex("descript")));   
	             map.put("calendar_id",cursor.getString(cursor.getColumnIndex("c_calendar_id")));   
	             mScheduleList.add(map);     
			 }while(cursor.moveToNext());
		 }
		 cursor.close();
		 return mScheduleList;
	}

	/**
	 * Counts the schedule rows that overlap the window using the same test, and returns 0 when
	 * none match.
	 */
	public static int getCountOfScheduleByDay(Long startTime,Long endTime,Context mContext,int settingID) 
	{
		 String query = "((starttime >= " + startTime + " and starttime < " + endTime + ") or  ( endtime <= " + endTime
					+ " and endtime > " + startTime + ") or  ( starttime < " + startTime + " and endtime > " + endTime
					+ " )) and pageid in (SELECT cp_id from PageTable where p_settingID = " + settingID + ")";
		 Cursor cursor = mContext.getContentResolver().query(QNoteProvider.uriSchedule, null, query, null,null);
		 int count = 0;
		 if(cursor != null && cursor.getCount() > 0){
			 count = cursor.getCount();
			
	    }
		 cursor.close();
		 return count;
	}
	/**
	 * pageId is spliced as text, so it must be numeric. Returns the page's p_bookid as a string,
	 * or null when no page has that cp_id.
	 */
	public static String getBookIdByPageId(String pageId ,Context mContext){
		String bookId;
		Cursor cursor;
		String query = "cp_id = " + pageId;
		
		cursor = mContext.getContentResolver().query(QNoteProvider.uriPageTable, null, query, null,null);
		
		if (cursor != null && cursor.getCount() != 0)
  		{
  			cursor.moveToFirst();
  			bookId = cursor.getString(cursor.getColumnIndex("p_bookid"));
  			cursor.close();
  		}
		else{
			bookId = null;
			if (cursor != null) cursor.close();
		}
		return bookId;
	}
	/**
	 * Returns the page's p_noteid as a string, or null when no page has that cp_id.
	 */
	public static String getNoteIdByPageId(String pageId ,Context mContext){
		String noteId;
		Cursor cursor;
		String query = "cp_id = " + pageId;
		
		cursor = mContext.getContentResolver().query(QNoteProvider.uriPageTable, null, query, null,null);
		
		if (cursor != null && cursor.getCount() != 0)
  		{
  			cursor.moveToFirst();
  			noteId = cursor.getString(cursor.getColumnIndex("p_noteid"));
  			cursor.close();
  		}
		else{
			noteId = null;
			if (cursor != null) cursor.close();
		}
		return noteId;
	}
	/**
	 * Returns cp_id from the last row of an unsorted query over all pages, so the row depends on
	 * the provider's default order. Returns 0 when there are no pages.
	 */
	public static int getTheLastPageId(Context context){
		int lastPageId = 0;
		Cursor cursor = context.getContentResolver().query(QNoteProvider.uriPageTable, null, null, null,null);
		if (cursor != null && cursor.getCount() != 0)
  		{
  			cursor.moveToLast();
  			lastPageId = cursor.getInt(cursor.getColumnIndex("cp_id"));
  		}
		cursor.close();
		return lastPageId;
	}
	public static ArrayList<TodoItem> getTodoListByPageId(int pageId ,Context context,boolean onlyShowNotComplete){
		ArrayList<TodoItem> todoList = new ArrayList<TodoItem>();
		Cursor cursor;
		String query = "todo_page_id = " + pageId;
		if(onlyShowNotComplete)
			query += " and todo_is_complete =0";
		
		cursor = context.getContentResolver().query(QNoteProvider.uriTodoList, null, query, null,null);
		
		if (cursor != null && cursor.getCount() != 0)
  		{
  			cursor.moveToFirst();
  			do{
  				TodoItem todoItem = new TodoItem(
  						cursor.getInt(cursor.getColumnIndex("todo_id"))
  						,cursor.getInt(cursor.getColumnIndex("todo_page_id"))
  						,cursor.getString(cursor.getColumnIndex("todo_description")) 
  						,cursor.getString(cursor.getColumnIndex("todo_is_complete"))
  						,cursor.getLong(cursor.getColumnIndex("todo_start_time"))
  						,cursor.getLong(cursor.getColumnIndex("todo_end_time"))
  						,cursor.getString(cursor.getColumnIndex("todo_task_id"))
  						);
  				todoList.add(todoItem);
  			}while(cursor.moveToNext());
  		}
		cursor.close();
		return todoList;
	}
	public static ArrayList<TodoItem> getTodoListByBookId(int bookId ,Context context,boolean onlyShowNotComplete){
		seeDB(context);
		ArrayList<TodoItem> todoList = new ArrayList<TodoItem>();
		Cursor cursor;
		String sql = "SELECT *  from PageTable";
		sql += " inner join TodoListTable on PageTable.cp_id = TodoListTable.todo_page_id and PageTable.p_bookid = "
				+ bookId;
		if(onlyShowNotComplete)
			sql += " and todo_is_complete =0";
		
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
      	cursor = context.getContentResolver().query(url, null, null, null,null);
		
		if (cursor != null && cursor.getCount() != 0)
  		{
  			cursor.moveToFirst();
  			do{
  				TodoItem todoItem = new TodoItem(
  						cursor.getInt(cursor.getColumnIndex("todo_id"))
  						,cursor.getInt(cursor.getColumnIndex("todo_page_id"))
  						,cursor.getString(cursor.getColumnIndex("todo_description")) 
  						,cursor.getString(cursor.getColumnIndex("todo_is_complete"))
  						,cursor.getLong(cursor.getColumnIndex("todo_start_time"))
  						,cursor.getLong(cursor.getColumnIndex("todo_end_time"))
  						,cursor.getString(cursor.getColumnIndex("todo_task_id"))
  						);
  				Log.v("getTodoListByBookId",""+cursor.getInt(cursor.getColumnIndex("todo_id")));
  				todoList.add(todoItem);
  			}while(cursor.moveToNext());
  		}
		cursor.close();
		return todoList;
	}
	
	public static ArrayList<TodoItem> getTodoListByNoteId(int noteId ,Context context,boolean onlyShowNotComplete){
		// Same as getTodoListByBookId but filters the pages by p_noteid.
		seeDB(context);
		ArrayList<TodoItem> todoList = new ArrayList<TodoItem>();
		Cursor cursor;
		String sql = "SELECT *  from PageTable";
		sql += " inner join TodoListTable on PageTable.cp_id = TodoListTable.todo_page_id and PageTable.p_noteid = "
				+ noteId;
		if(onlyShowNotComplete)
			sql += " and todo_is_complete =0";
		
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
      	cursor = context.getContentResolver().query(url, null, null, null,null);
		
		if (cursor != null && cursor.getCount() != 0)
  		{
  			cursor.moveToFirst();
  			do{
  				TodoItem todoItem = new TodoItem(
  						cursor.getInt(cursor.getColumnIndex("todo_id"))
  						,cursor.getInt(cursor.getColumnIndex("todo_page_id"))
  						,cursor.getString(cursor.getColumnIndex("todo_description")) 
  						,cursor.getString(cursor.getColumnIndex("todo_is_complete"))
  						,cursor.getLong(cursor.getColumnIndex("todo_start_time"))
  						,cursor.getLong(cursor.getColumnIndex("todo_end_time"))
  						,cursor.getString(cursor.getColumnIndex("todo_task_id"))
  						);
  				Log.v("getTodoListByNoteId",""+cursor.getInt(cursor.getColumnIndex("todo_id")));
  				todoList.add(todoItem);
  			}while(cursor.moveToNext());
  		}
		cursor.close();
		return todoList;
	}
	
	/**
	 * Counts one page's to-do rows, optionally only the incomplete ones, and returns 0 when there
	 * are none.
	 */
	public static int getTodoItemCount(int pageId ,Context context,boolean onlyShowNotComplete){
		int count = 0;
		String query = "todo_page_id = " + pageId;
		if(onlyShowNotComplete)
			query += " and todo_is_complete =0";
		Cursor cursor = context.getContentResolver().query(QNoteProvider.uriTodoList_NoNotify, null, query, null,null);
		
		if (cursor != null)
  		{
			count = cursor.getCount();
  		}
		cursor.close();
		return count;
	}
	/**
	 * Returns the page_name of the page with this cp_id, or null when there is no such page.
	 */
	public static String getBookNotePageNameByPageId(int pageId, Context context){
		String text;
		Cursor cursor;

		String query = "cp_id = " + pageId;
		
		cursor = context.getContentResolver().query(QNoteProvider.uriPageTable, null, query, null,null);
		
		if (cursor != null && cursor.getCount() != 0){
  			cursor.moveToFirst();
  			cursor.getInt(cursor.getColumnIndex("p_bookid"));
  			cursor.getInt(cursor.getColumnIndex("p_noteid"));
  			text = cursor.getString(cursor.getColumnIndex("page_name"));
  			cursor.close();
  		}else{
  			text = null;
  			if (cursor != null) cursor.close();
  		}
		return text;
	}
	
	/**
	 * Collects to-do items of the setting outside its system book. type narrows the page subquery
	 * by book (1), note (2) or page (3); any other type adds no filter. The closing parenthesis is
	 * appended after that filter, so the filter applies inside the subquery. A non-blank keyword
	 * is bound as %keyword%, so % or _ inside it act as LIKE wildcards.
	 */
	public static ArrayList<TodoItem> getTodoListBykeyWord(String keyWord,Context context,int type,
				int id,int settingID,boolean onlyNotComplete){
		
		ArrayList<TodoItem> todoList = new ArrayList<TodoItem>();
			Cursor sysCur = querySystemBook(context,settingID);
			int sysBookId = getFieldID(sysCur, "cb_id");
			sysCur.close();
		
			String query = "todo_page_id IN ( SELECT cp_id from PageTable where p_settingID = " + settingID
					+ " and p_bookid <> " + sysBookId;
			
			switch(type){
			case 1:
				query += " and p_bookid = " + id;
				break;
			case 2:
				query += " and p_noteid = " + id;
				break;
			case 3:
				query += " and cp_id = " + id;
				break;
			}
			
			query +=")";
			
			String[] selectionArgs = null;
			if(keyWord != null && !keyWord.trim().equals("")){
				query += " and todo_description like ?";
				selectionArgs = new String[]{"%" + keyWord + "%"};
			}
			
			if(onlyNotComplete){
				query +=" and todo_is_complete = 0";
			}
			
		Cursor cursor;
		cursor = context.getContentResolver().query(QNoteProvider.uriTodoList, null, query, selectionArgs,null);
		
		if (cursor != null && cursor.getCount() != 0)
  		{
  			cursor.moveToFirst();
  			do{
  				TodoItem todoItem = new TodoItem(
  						cursor.getInt(cursor.getColumnIndex("todo_id"))
  						,cursor.getInt(cursor.getColumnIndex("todo_page_id"))
  						,cursor.getString(cursor.getColumnIndex("todo_description")) 
  						,cursor.getString(cursor.getColumnIndex("todo_is_complete"))
  						,cursor.getLong(cursor.getColumnIndex("todo_start_time"))
  						,cursor.getLong(cursor.getColumnIndex("todo_end_time"))
  						,cursor.getString(cursor.getColumnIndex("todo_task_id"))
  						);
  				todoList.add(todoItem);
  			}while(cursor.moveToNext());
  		}
		cursor.close();
		return todoList;
	}
	
	public static ArrayList<Integer> getAllBookId(Context context, int settingID){
		ArrayList<Integer> mList = new ArrayList<Integer>();
		// Collects the cb_id of every book in the setting except those of book_type 60001.
		String sql = "SELECT * from BookTable where book_setingID = " + settingID + " and book_type<> 60001";
		
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
      	Cursor cursor = context.getContentResolver().query(url, null, null, null,null);
		
		if (cursor != null && cursor.getCount() != 0)
  		{
  			cursor.moveToFirst();
  			do{
  				mList.add(cursor.getInt(cursor.getColumnIndex("cb_id")));
  			}while(cursor.moveToNext());
  		}
		cursor.close();
		return mList;
	}
	
	public static ArrayList<Integer> getAllNoteId(Context context, int settingID){
		ArrayList<Integer> mList = new ArrayList<Integer>();
		// Collects note ids of the setting whose book exists and is not of book_type 60001. The
		// inner join drops notes with no matching book row.
		String sql = "SELECT *  from NoteTable inner join BookTable on NoteTable.n_bookid = BookTable.cb_id and NoteTable.n_settingID = "
				+ settingID + " and BookTable.book_type <> 60001";
		
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
      	Cursor cursor = context.getContentResolver().query(url, null, null, null,null);
		
		if (cursor != null && cursor.getCount() != 0)
  		{
  			cursor.moveToFirst();
  			do{
  				mList.add(cursor.getInt(cursor.getColumnIndex("cn_id")));
  			}while(cursor.moveToNext());
  		}
		cursor.close();
		return mList;
	}
	
	public static ArrayList<Integer> getAllPageId(Context context, int settingID){
		ArrayList<Integer> mList = new ArrayList<Integer>();
		// Collects page ids of the setting whose book exists and is not of book_type 60001.
		String sql = "SELECT *  from PageTable inner join BookTable on PageTable.p_bookid = BookTable.cb_id and PageTable.p_settingID = "
				+ settingID + " and BookTable.book_type <> 60001";
		
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
      	Cursor cursor = context.getContentResolver().query(url, null, null, null,null);
		
		if (cursor != null && cursor.getCount() != 0)
  		{
  			cursor.moveToFirst();
  			do{
  				mList.add(cursor.getInt(cursor.getColumnIndex("cp_id")));
  			}while(cursor.moveToNext());
  		}
		cursor.close();
		return mList;
	}
	
	/**
	 * Returns a book's name by client id, or null when there is no such book.
	 */
	public static String getBookNameById(int bookId,Context context){
		String text;
		Cursor cursor;
		String query = "cb_id = " + bookId;
		cursor = context.getContentResolver().query(QNoteProvider.uriBookTable, null, query, null,null);
		if (cursor != null && cursor.getCount() != 0)
  		{
  			cursor.moveToFirst();
  			text = cursor.getString(cursor.getColumnIndex("book_name"));
  			cursor.close();
  		}
		else{
			text = null;
			if (cursor != null) cursor.close();
		}
		return text;
	}
	/**
	 * Returns a note's name by client id, or null when there is no such note.
	 */
	public static String getNoteNameById(int noteId,Context context){
		String text;
		Cursor cursor;
		String query = "cn_id = " + noteId;
		cursor = context.getContentResolver().query(QNoteProvider.uriNoteTable, null, query, null,null);
		if (cursor != null && cursor.getCount() != 0)
  		{
  			cursor.moveToFirst();
  			text = cursor.getString(cursor.getColumnIndex("note_name"));
  			cursor.close();
  		}
		else{
			text = null;
			if (cursor != null) cursor.close();
		}
		return text;
	}
	/**
	 * Returns a page's name by client id, or null when there is no such page.
	 */
	public static String getPageNameById(int pageId,Context context){
		String text;
		Cursor cursor;
		String query = "cp_id = " + pageId;
		cursor = context.getContentResolver().query(QNoteProvider.uriPageTable, null, query, null,null);
		if (cursor != null && cursor.getCount() != 0)
  		{
  			cursor.moveToFirst();
  			text = cursor.getString(cursor.getColumnIndex("page_name"));
  			cursor.close();
  		}
		else{
			text = null;
			if (cursor != null) cursor.close();
		}
		return text;
	}
	
	/**
	 * Returns the Settings_ID of the last trial row, or -1 when there is none.
	 */
	public static int getTrialSettingID(Context context){
		int retVal = -1;
		String sql = "SELECT * from Settings where Settings_TrialVersion= 1";
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
      	Cursor cursor = context.getContentResolver().query(url, null, null, null,null);
		if (cursor != null && cursor.getCount() > 0)
  		{
  			retVal = getFieldID(cursor, "Settings_ID");
  		}
		cursor.close();
		return retVal;
	}
	
	/**
	 * Doubles each single quote so the text can sit inside a quoted SQLite literal: O'Brien
	 * becomes O''Brien, which the parser reads back as O'Brien. Other characters pass unchanged,
	 * and a null argument throws NullPointerException.
	 */
	public static String sqliteEscape(String keyWord)
	{
	    /*Escape single quote from string*/
	    keyWord = keyWord.replace("'", "''");
	    return keyWord; 
	}
	
	/**
	 * Stamps the current local time in yyyy-MM-dd HH:mm:ss form. That is the form datetime()
	 * parses when queryAllSettingsCursor orders by Settings_LastMotifyTime.
	 */
	public static void updateSettingsMotifyTime(Context context,int settingId){
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String formattedDate = df.format(c.getTime());
		
		String selection = "Settings_ID = " + settingId;
		ContentValues settingsCV = new ContentValues();
		settingsCV.put("Settings_LastMotifyTime", formattedDate);
		context.getContentResolver().update(QNoteProvider.uriSettings, settingsCV, selection, null);
	}
	
	/**
	 * Returns the cursor for one setting. The caller must close it.
	 */
	public static Cursor getSettings(Context context, int settingId){
		String selection = "Settings_ID = " + settingId;
		return context.getContentResolver().query(QNoteProvider.uriSettings, null, selection, null,null);
	}
	
	/**
	 * Finds pages with p_app_type 2 that lie in both a default book and a default note of the
	 * setting. It returns the server id sp_id of the last such row, or -1 when there is none.
	 */
	public static int getDefaultTaskServerPageID(Context context, int settingID)
	{
		int cpid = -1;
		String bkSql = "SELECT cb_id from BookTable where book_is_default = 1 and book_setingID = " + settingID;
		
		String ntSql = "SELECT cn_id from NoteTable where note_is_default = 1 and n_settingID = " + settingID;
		
		String sql = "SELECT * from PageTable where p_bookid in (" + bkSql + ") and p_noteid in (" + ntSql
				+ ") and p_settingID = " + settingID + " and p_app_type = 2";
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		Cursor cur = context.getContentResolver().query(url, null, null, null, null);
		if(cur.getCount() > 0)
		{
			cpid = getFieldID(cur, "sp_id");
		}
		cur.close();
		return cpid;
	}
	
	/**
	 * Same selection as getDefaultTaskServerPageID, but returns the client cp_id.
	 */
	public static int getDefaultTaskClientPageID(Context context, int settingID)
	{
		int cpid = -1;
		String bkSql = "SELECT cb_id from BookTable where book_is_default = 1 and book_setingID = " + settingID;
		
		String ntSql = "SELECT cn_id from NoteTable where note_is_default = 1 and n_settingID = " + settingID;
		
		String sql = "SELECT * from PageTable where p_bookid in (" + bkSql + ") and p_noteid in (" + ntSql
				+ ") and p_settingID = " + settingID + " and p_app_type = 2";
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		Cursor cur = context.getContentResolver().query(url, null, null, null, null);
		if(cur.getCount() > 0)
		{
			cpid = getFieldID(cur, "cp_id");
		}
		cur.close();
		return cpid;
	}
	
	/**
	 * Same shape with p_app_type 1, returning the server id sp_id.
	 */
	public static int getDefaultCalendarServerPageID(Context context, int settingID)
	{
		int cpid = -1;
		String bkSql = "SELECT cb_id from BookTable where book_is_default = 1 and book_setingID = " + settingID;
		
		String ntSql = "SELECT cn_id from NoteTable where note_is_default = 1 and n_settingID = " + settingID;
		
		String sql = "SELECT * from PageTable where p_bookid in (" + bkSql + ") and p_noteid in (" + ntSql
				+ ") and p_settingID = " + settingID + " and p_app_type = 1";
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		Cursor cur = context.getContentResolver().query(url, null, null, null, null);
		if(cur.getCount() > 0)
		{
			cpid = getFieldID(cur, "sp_id");
		}
		cur.close();
		return cpid;
	}
	
	/**
	 * Same shape with p_app_type 1, returning the client cp_id.
	 */
	public static int getDefaultCalendarClientPageID(Context context, int settingID)
	{
		int cpid = -1;
		String bkSql = "SELECT cb_id from BookTable where book_is_default = 1 and book_setingID = " + settingID;
		
		String ntSql = "SELECT cn_id from NoteTable where note_is_default = 1 and n_settingID = " + settingID;
		
		String sql = "SELECT * from PageTable where p_bookid in (" + bkSql + ") and p_noteid in (" + ntSql
				+ ") and p_settingID = " + settingID + " and p_app_type = 1";
		Uri url = Uri.parse(QNoteProvider.uriRawQuery+sql);
		Cursor cur = context.getContentResolver().query(url, null, null, null, null);
		if(cur.getCount() > 0)
		{
			cpid = getFieldID(cur, "cp_id");
		}
		cur.close();
		return cpid;
	}
	
	/**
	 * Base64-encodes the string's bytes in the platform default charset. Base64.DEFAULT wraps long
	 * output and ends it with a newline, so the result can contain line breaks.
	 */
	public static String pwdEncode(String pwd){
		String encodeString = new String(Base64.encodeToString(pwd.getBytes(), Base64.DEFAULT));
		return encodeString;
	}
	
	/**
	 * Reverses pwdEncode. Any exception during decoding, such as invalid Base64 input, is
	 * swallowed and an empty string is returned.
	 */
	public static String pwdDecode(String pwd){
		String decodeString = "";
		try{
			decodeString = new String(Base64.decode(pwd.getBytes(), Base64.DEFAULT));
		}catch(Exception e){}
		return decodeString;
	}
//	get current setting id.
	public static int getCurrentSettingID(Context context){
		// Returns the Settings_ID of the first row flagged Settings_Current_User = 1, or -1 when
		// no setting is current (for example right after clearCurrentSettings).
		int id = -1;
		Cursor settingCur = queryCurrentSettingsCursor(context);
		if(settingCur != null && settingCur.getCount() > 0){
			settingCur.moveToFirst();
			id = settingCur.getInt(settingCur.getColumnIndex("Settings_ID"));
		}
		settingCur.close();
		return id;
	}
}
