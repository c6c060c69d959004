/*
 * Exposes the app's SQLite tables to content resolvers by mapping each URI path to a table and
 * passing delete, insert, query and update calls to the database reached through the helper that
 * onCreate creates. Each of the fifteen tables has a plain URI, whose match code is below 100, and
 * a NoNotify URI, whose code is the plain code plus 100. All four operations pick the table from
 * that code, and the three writing operations call notifyChange only when the code is below 100.
 * Query marks each cursor with the request URI, so writes through that same URI reach it. A
 * separate rawQuery path runs SQL carried in the URI, and only query accepts it.
 */
package com.zendavel.qnote.DataBase;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

public class QNoteProvider extends ContentProvider{
    /**
     * Host part of every URI built below and registered in the matcher; a URI with any other
     * authority matches nothing, and every operation then throws IllegalArgumentException.
     */
    public static final String AUTHORITY = "com.zendavel.qnote";

    //Uri matcher
    private static final int TYPE_rawQuery     = 0;
    /**
     * Match codes for the plain table URIs run from 1 to 15; they only need to be distinct and
     * below 100, because each writing method tests typeMatched < 100 to decide whether to notify.
     */
    private static final int TYPE_Member     = 1;
    private static final int TYPE_PageTable  = 2;
    private static final int TYPE_NoteTable  = 3;
    private static final int TYPE_BookTable  = 4;
    private static final int TYPE_Settings   = 5;
    private static final int TYPE_DeviceData = 6;
    private static final int TYPE_PageAttached = 7;
    private static final int TYPE_Tag          = 8;
    private static final int TYPE_PageTagMap   = 9;
    private static final int TYPE_SyncMeta   = 10;
    private static final int TYPE_ShareMember   = 11;
    private static final int TYPE_CoAuthor   = 12;
    private static final int TYPE_Schedule = 13;
    private static final int TYPE_TodoList = 14;
    private static final int TYPE_ImgCache = 15;    

    /**
     * Each NoNotify code is its plain code plus 100, e.g. Tag is 8 and Tag_NoNotify is 108; a code
     * of 100 or more is what suppresses notifyChange in delete, insert and update, so any new
     * silent code must stay in that range.
     */
    private static final int TYPE_Member_NoNotify     = 101;
    private static final int TYPE_PageTable_NoNotify  = 102;
    private static final int TYPE_NoteTable_NoNotify  = 103;
    private static final int TYPE_BookTable_NoNotify  = 104;
    private static final int TYPE_Settings_NoNotify   = 105;
    private static final int TYPE_DeviceData_NoNotify = 106;
    private static final int TYPE_PageAttached_NoNotify = 107;
    private static final int TYPE_Tag_NoNotify          = 108;
    private static final int TYPE_PageTagMap_NoNotify   = 109;
    private static final int TYPE_SyncMeta_NoNotify    = 110;
    private static final int TYPE_ShareMember_NoNotify    = 111;
    private static final int TYPE_CoAuthor_NoNotify    = 112;
    private static final int TYPE_Schedule_NoNotify = 113;
    private static final int TYPE_TodoList_NoNotify = 114;
    private static final int TYPE_ImgCache_NoNotify = 115;

    /**
     * Appended to a table path to form its silent URI, e.g. Tag becomes Tag_NoNotify.
     */
    private static final String NoNotify = "_NoNotify";
    /**
     * Suffix for the widget URIs; the matcher maps PageTable and Settings with this suffix to the
     * same NoNotify codes, so writes through them also skip notifyChange, while query still
     * accepts them.
     */
    private static final String WidgetNotify = "_Widget_NoNotify";

    /**
     * Silent URIs: delete, insert and update accept all fifteen of them, but query accepts only
     * the PageTable and Settings ones and throws for the rest.
     */
    public static Uri uriMember_NoNotify = Uri.parse("content://"+ AUTHORITY +"/Member"+NoNotify);
    public static Uri uriShareMember_NoNotify = Uri.parse("content://"+ AUTHORITY +"/ShareMember"+NoNotify);
    public static Uri uriPageTable_NoNotify = Uri.parse("content://"+ AUTHORITY +"/PageTable"+NoNotify);
    public static Uri uriNoteTable_NoNotify = Uri.parse("content://"+ AUTHORITY +"/NoteTable"+NoNotify);
    public static Uri uriBookTable_NoNotify = Uri.parse("content://"+ AUTHORITY +"/BookTable"+NoNotify);
    public static Uri uriSettings_NoNotify  = Uri.parse("content://"+ AUTHORITY +"/Settings"+NoNotify);
    public static Uri uriDeviceData_NoNotify  = Uri.parse("content://"+ AUTHORITY +"/DeviceData"+NoNotify);
    public static Uri uriPageAttached_NoNotify  = Uri.parse("content://"+ AUTHORITY +"/PageAttached"+NoNotify);
    public static Uri uriTag_NoNotify           = Uri.parse("content://"+ AUTHORITY +"/Tag"+NoNotify);
    public static Uri uriPageTagMap_NoNotify    = Uri.parse("content://"+ AUTHORITY +"/PageTagMap"+NoNotify);
    public static Uri uriSyncMeta_NoNotify    = Uri.parse("content://"+ AUTHORITY +"/SyncMeta"+NoNotify);
    public static Uri uriCoAuthor_NoNotify    = Uri.parse("content://"+ AUTHORITY +"/CoAuthor"+NoNotify);
    public static Uri uriSchedule_NoNotify = Uri.parse("content://"+ AUTHORITY +"/ScheduleTable"+NoNotify);
    public static Uri uriTodoList_NoNotify = Uri.parse("content://"+ AUTHORITY +"/TodoListTable"+NoNotify);
    public static Uri uriImgCache_NoNotify = Uri.parse("content://"+ AUTHORITY +"/ImgCacheTable"+NoNotify);

    public static String uriRawQuery     = "content://"+ AUTHORITY + "/rawQuery/";
    /**
     * Plain URIs: writes through them notify observers of the same URI, and query sets the URI as
     * the cursor's notification URI.
     */
    public static Uri uriMember          = Uri.parse("content://"+ AUTHORITY +"/Member");
    public static Uri uriShareMember          = Uri.parse("content://"+ AUTHORITY +"/ShareMember");
    public static Uri uriPageTable       = Uri.parse("content://"+ AUTHORITY +"/PageTable");
    public static Uri uriNoteTable       = Uri.parse("content://"+ AUTHORITY +"/NoteTable");
    public static Uri uriBookTable       = Uri.parse("content://"+ AUTHORITY +"/BookTable");
    public static Uri uriSettings        = Uri.parse("content://"+ AUTHORITY +"/Settings");
    public static Uri uriDeviceData      = Uri.parse("content://"+ AUTHORITY +"/DeviceData");
    public static Uri uriPageAttached   = Uri.parse("content://"+ AUTHORITY +"/PageAttached");
    public static Uri uriTag             = Uri.parse("content://"+ AUTHORITY +"/Tag");
    public static Uri uriPageTagMap      = Uri.parse("content://"+ AUTHORITY +"/PageTagMap");
    public static Uri uriSyncMeta        = Uri.parse("content://"+ AUTHORITY +"/SyncMeta");
    public static Uri uriCoAuthor        = Uri.parse("content://"+ AUTHORITY +"/CoAuthor");
    public static Uri uriSchedule = Uri.parse("content://"+ AUTHORITY +"/ScheduleTable");
    public static Uri uriTodoList = Uri.parse("content://"+ AUTHORITY +"/TodoListTable");
    public static Uri uriImgCache = Uri.parse("content://"+ AUTHORITY +"/ImgCacheTable");

    /**
     * These resolve to the PageTable and Settings NoNotify codes, so writes through them notify
     * nobody; a query on them registers its cursor under the widget URI itself.
     */
    public static Uri uriPageTableForWidget       = Uri.parse("content://"+ AUTHORITY +"/PageTable"+WidgetNotify);
    public static Uri uriSettingsForWidget        = Uri.parse("content://"+ AUTHORITY +"/Settings"+WidgetNotify);
    /**
     * Filled once at class load by the static block below; unregistered paths get NO_MATCH (-1),
     * which falls to each method's default case and throws.
     */
    private static final UriMatcher m_urlMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static{
        /* rawQuery */                      m_urlMatcher.addURI(AUTHORITY, "rawQuery/*",        TYPE_rawQuery);

        /* Member */                        m_urlMatcher.addURI(AUTHORITY, "Member",            TYPE_Member);
        /* PageTable */                     m_urlMatcher.addURI(AUTHORITY, "PageTable",         TYPE_PageTable);
        /* NoteTable */                     m_urlMatcher.addURI(AUTHORITY, "NoteTable",         TYPE_NoteTable);
        /* BookTable */                     m_urlMatcher.addURI(AUTHORITY, "BookTable",         TYPE_BookTable);
        /* Settings */                      m_urlMatcher.addURI(AUTHORITY, "Settings",          TYPE_Settings);
        /* DeviceData */                    m_urlMatcher.addURI(AUTHORITY, "DeviceData",        TYPE_DeviceData);
        /* PageAttached */                  m_urlMatcher.addURI(AUTHORITY, "PageAttached",      TYPE_PageAttached);
        /* Tag */                           m_urlMatcher.addURI(AUTHORITY, "Tag",               TYPE_Tag);
        /* PageTagMap */                    m_urlMatcher.addURI(AUTHORITY, "PageTagMap",        TYPE_PageTagMap);
        /* SyncMeta */                      m_urlMatcher.addURI(AUTHORITY, "SyncMeta",          TYPE_SyncMeta);
        /* ShareMember */                   m_urlMatcher.addURI(AUTHORITY, "ShareMember",          TYPE_ShareMember);
        /* CoAuthor */                      m_urlMatcher.addURI(AUTHORITY, "CoAuthor",          TYPE_CoAuthor);
        /* Schedule */                      m_urlMatcher.addURI(AUTHORITY, "ScheduleTable",     TYPE_Schedule);
        /* TodoList */                      m_urlMatcher.addURI(AUTHORITY, "TodoListTable",     TYPE_TodoList);
        /* ImgCache*/                       m_urlMatcher.addURI(AUTHORITY,"ImgCacheTable"    , TYPE_ImgCache);

        /* no notification member*/         m_urlMatcher.addURI(AUTHORITY, "Member" + NoNotify,     TYPE_Member_NoNotify);
        /* no notification PageTable */     m_urlMatcher.addURI(AUTHORITY, "PageTable" + NoNotify,  TYPE_PageTable_NoNotify);
        /* no notification NoteTable */     m_urlMatcher.addURI(AUTHORITY, "NoteTable" + NoNotify,  TYPE_NoteTable_NoNotify);
        /* no notification BookTable */     m_urlMatcher.addURI(AUTHORITY, "BookTable" + NoNotify,  TYPE_BookTable_NoNotify);
        /* no notification Settings */      m_urlMatcher.addURI(AUTHORITY, "Settings" + NoNotify,   TYPE_Settings_NoNotify);
        /* no notification DeviceData */    m_urlMatcher.addURI(AUTHORITY, "DeviceData" + NoNotify, TYPE_DeviceData_NoNotify);
        /* no notification PageAttached */  m_urlMatcher.addURI(AUTHORITY, "PageAttached" + NoNotify,    TYPE_PageAttached_NoNotify);
        /* no notification Tag */           m_urlMatcher.addURI(AUTHORITY, "Tag" + NoNotify,             TYPE_Tag_NoNotify);
        /* no notification PageTagMap */    m_urlMatcher.addURI(AUTHORITY, "PageTagMap" + NoNotify,      TYPE_PageTagMap_NoNotify);
        /* no notification SyncMeta */      m_urlMatcher.addURI(AUTHORITY, "SyncMeta" + NoNotify,      TYPE_SyncMeta_NoNotify);
        /* no notification ShareMember */      m_urlMatcher.addURI(AUTHORITY, "ShareMember" + NoNotify,      TYPE_ShareMember_NoNotify);
        /* no notification CoAuthor */      m_urlMatcher.addURI(AUTHORITY, "CoAuthor" + NoNotify,        TYPE_CoAuthor_NoNotify);
        /* no notification Schedule */      m_urlMatcher.addURI(AUTHORITY, "ScheduleTable" + NoNotify,  TYPE_Schedule_NoNotify);
        /* no notification TodoList */      m_urlMatcher.addURI(AUTHORITY, "TodoListTable" + NoNotify,  TYPE_TodoList_NoNotify);
        /* no notification ImgCache */      m_urlMatcher.addURI(AUTHORITY, "ImgCacheTable" + NoNotify,  TYPE_ImgCache_NoNotify);

        /* widget PageTable */              m_urlMatcher.addURI(AUTHORITY, "PageTable" + WidgetNotify,  TYPE_PageTable_NoNotify);
        /* widget Settings */               m_urlMatcher.addURI(AUTHORITY, "Settings" + WidgetNotify,   TYPE_Settings_NoNotify);
    }

    /**
     * Shared by all operations of this provider.
     */
    private SQLiteOpenHelper m_OpenHelper = null;

    /**
     * The platform instantiates the provider through this public no-argument constructor; the
     * database helper is only set up later, in onCreate.
     */
    public QNoteProvider() {
    }

    /**
     * Only constructs the helper; every operation below reaches the database through m_OpenHelper,
     * so all of them rely on this having run first. Returning true reports that the provider
     * loaded.
     */
    @Override
    public boolean onCreate() {
        // Logged under the QNoteProvider tag each time the platform creates this provider, before
        // the helper exists.
        Log.d("QNoteProvider", "oncreate");

        // QNoteDB serves as the SQLiteOpenHelper; every table name used in the switches below must
        // exist in the database it opens, or the SQLite call fails.
        m_OpenHelper = new QNoteDB(getContext());

        return true;
    }

    /**
     * Deletes rows matching clause from the table chosen by the URI's match code and returns the
     * count that SQLiteDatabase.delete reports. Plain and NoNotify codes share each case, so the
     * suffix only affects the notification step. A null clause deletes every row of that table.
     */
    @Override
    public int delete(Uri uri, String clause, String[] clauseArgs) {
        int count;

        // The code is computed once and used both to pick the table and for the notify test after
        // the switch.
        int typeMatched = m_urlMatcher.match(uri);
        switch(typeMatched){
            case TYPE_Member:
            case TYPE_Member_NoNotify:{
                // getWritableDatabase is called per operation rather than stored; after the first
                // call the helper hands back its already open database.
                count = m_OpenHelper.getWritableDatabase().delete("Member", clause, clauseArgs);
                break;
            }
            case TYPE_PageTable:
            case TYPE_PageTable_NoNotify:{
                count = m_OpenHelper.getWritableDatabase().delete("PageTable", clause, clauseArgs);
                break;
            }
            case TYPE_NoteTable:
            case TYPE_NoteTable_NoNotify:{
                count = m_OpenHelper.getWritableDatabase().delete("NoteTable", clause, clauseArgs);
                break;
            }
            case TYPE_BookTable:
            case TYPE_BookTable_NoNotify:{
                count = m_OpenHelper.getWritableDatabase().delete("BookTable", clause, clauseArgs);
                break;
            }
            case TYPE_Settings:
            case TYPE_Settings_NoNotify:{
                count = m_OpenHelper.getWritableDatabase().delete("Settings", clause, clauseArgs);
                break;
            }
            case TYPE_DeviceData:
            case TYPE_DeviceData_NoNotify:{
                count = m_OpenHelper.getWritableDatabase().delete("DeviceData", clause, clauseArgs);
                break;
            }
            case TYPE_PageAttached:
            case TYPE_PageAttached_NoNotify:{
                count = m_OpenHelper.getWritableDatabase().delete("PageAttached", clause, clauseArgs);
                break;
            }
            case TYPE_Tag:
            case TYPE_Tag_NoNotify:{
                count = m_OpenHelper.getWritableDatabase().delete("Tag", clause, clauseArgs);
                break;
            }
            case TYPE_PageTagMap:
            case TYPE_PageTagMap_NoNotify:{
                count = m_OpenHelper.getWritableDatabase().delete("PageTagMap", clause, clauseArgs);
                break;
            }
            case TYPE_SyncMeta:
            case TYPE_SyncMeta_NoNotify:{
                count = m_OpenHelper.getWritableDatabase().delete("SyncMeta", clause, clauseArgs);
                break;
            }
            case TYPE_ShareMember:
            case TYPE_ShareMember_NoNotify:{
                count = m_OpenHelper.getWritableDatabase().delete("ShareMember", clause, clauseArgs);
                break;
            }
            case TYPE_CoAuthor:
            case TYPE_CoAuthor_NoNotify:{
                count = m_OpenHelper.getWritableDatabase().delete("CoAuthor", clause, clauseArgs);
                break;
            }
            case TYPE_Schedule:
            case TYPE_Schedule_NoNotify:{
                count = m_OpenHelper.getWritableDatabase().delete("ScheduleTable", clause, clauseArgs);
                break;
            }
            case TYPE_TodoList:
            case TYPE_TodoList_NoNotify:{
                count = m_OpenHelper.getWritableDatabase().delete("TodoListTable", clause, clauseArgs);
                break;
            }
            case TYPE_ImgCache:
            case TYPE_ImgCache_NoNotify:{
                count = m_OpenHelper.getWritableDatabase().delete("ImgCacheTable", clause, clauseArgs);
                break;
            }

            // rawQuery URIs are only for reading; delete, like insert and update, rejects them
            // along with any unmatched URI, so no row is touched and nothing is notified.
            case TYPE_rawQuery:
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Only URIs without the NoNotify suffix notify observers
        if(typeMatched < 100) {
        	Log.d("match", "delete notifiy");
            // notifyChange uses the caller's URI, so observers registered on that plain table URI,
            // including cursors from query, hear of the change; a null observer means none is left
            // out.
            getContext().getContentResolver().notifyChange(uri, null);
        }

        // The notification above is sent even when count is zero.
        return count;
    }

    /**
     * Returns null for every URI, so no MIME type is given for any table or for rawQuery.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Inserts values into the matched table and returns the request URI with the new row id
     * appended, e.g. a row id of 7 on uriTag gives the Tag URI with /7 added; DBInsertAPI parses
     * that id back out.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Zero is only a placeholder: each case that leaves the switch overwrites it, and the
        // remaining codes throw.
        long rowID = 0;

        int typeMatched = m_urlMatcher.match(uri);
        switch(typeMatched){
            case TYPE_Member:
            case TYPE_Member_NoNotify:{
                // A null nullColumnHack means an empty ContentValues cannot be inserted;
                // SQLiteDatabase.insert then reports -1 rather than throwing.
                rowID = m_OpenHelper.getWritableDatabase().insert("Member", null, values);
                break;
            }
            case TYPE_PageTable:
            case TYPE_PageTable_NoNotify:{
                rowID = m_OpenHelper.getWritableDatabase().insert("PageTable", null, values);
                break;
            }
            case TYPE_NoteTable:
            case TYPE_NoteTable_NoNotify:{
                rowID = m_OpenHelper.getWritableDatabase().insert("NoteTable", null, values);
                break;
            }
            case TYPE_BookTable:
            case TYPE_BookTable_NoNotify:{
                rowID = m_OpenHelper.getWritableDatabase().insert("BookTable", null, values);
                break;
            }
            case TYPE_Settings:
            case TYPE_Settings_NoNotify:{
                rowID = m_OpenHelper.getWritableDatabase().insert("Settings", null, values);
                break;
            }
            case TYPE_DeviceData:
            case TYPE_DeviceData_NoNotify:{
                rowID = m_OpenHelper.getWritableDatabase().insert("DeviceData", null, values);
                break;
            }
            case TYPE_PageAttached:
            case TYPE_PageAttached_NoNotify:{
                rowID = m_OpenHelper.getWritableDatabase().insert("PageAttached", null, values);
                break;
            }
            case TYPE_Tag:
            case TYPE_Tag_NoNotify:{
                rowID = m_OpenHelper.getWritableDatabase().insert("Tag", null, values);
                break;
            }
            case TYPE_PageTagMap:
            case TYPE_PageTagMap_NoNotify:{
                rowID = m_OpenHelper.getWritableDatabase().insert("PageTagMap", null, values);
                break;
            }
            case TYPE_SyncMeta:
            case TYPE_SyncMeta_NoNotify:{
                rowID = m_OpenHelper.getWritableDatabase().insert("SyncMeta", null, values);
                break;
            }
            case TYPE_ShareMember:
            case TYPE_ShareMember_NoNotify:{
                rowID = m_OpenHelper.getWritableDatabase().insert("ShareMember", null, values);
                break;
            }
            case TYPE_CoAuthor:
            case TYPE_CoAuthor_NoNotify:{
                rowID = m_OpenHelper.getWritableDatabase().insert("CoAuthor", null, values);
                break;
            }
            case TYPE_Schedule:
            case TYPE_Schedule_NoNotify:{
                rowID = m_OpenHelper.getWritableDatabase().insert("ScheduleTable", null, values);
                break;
            }
            case TYPE_TodoList:
            case TYPE_TodoList_NoNotify:{
                rowID = m_OpenHelper.getWritableDatabase().insert("TodoListTable", null, values);
                break;
            }
            case TYPE_ImgCache:
            case TYPE_ImgCache_NoNotify:{
                rowID = m_OpenHelper.getWritableDatabase().insert("ImgCacheTable", null, values);
                break;
            }
            // rawQuery and unmatched URIs throw before any write, so no id is built and nothing is
            // notified.
            case TYPE_rawQuery:
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The id is appended to the request URI as given, so a NoNotify insert yields a URI such
        // as Tag_NoNotify/7; if the insert reported -1, that -1 is what gets appended.
        Uri insertedUri = ContentUris.withAppendedId(uri, rowID); 
        // Notifies on the request URI, not on insertedUri, and only for the plain codes.
        if(typeMatched < 100) {
        	Log.d("match", "insert notifiy");
        	getContext().getContentResolver().notifyChange(uri, null);
        }

        return insertedUri;
    }

    /**
     * Runs a projection, selection and sort query on the matched table through SQLiteQueryBuilder,
     * or for a rawQuery URI runs the SQL carried in the path. Unlike the writing methods, it
     * accepts NoNotify codes only for PageTable and Settings, which also cover the widget URIs;
     * any other NoNotify URI throws.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A new builder for each call, and each case sets its single table on it, so nothing
        // carries over between calls.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor oCursor = null;

        int typeMatched = m_urlMatcher.match(uri);
        switch(typeMatched){
            case TYPE_Member:{
                qb.setTables("Member");
                SQLiteDatabase db = m_OpenHelper.getReadableDatabase();
                // Group-by and having are passed as null here and in every table case, so grouping
                // or aggregation is only possible through the rawQuery path.
                oCursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case TYPE_PageTable:
            // PageTable_NoNotify also covers the widget PageTable URI, so widget reads of pages
            // arrive here.
            case TYPE_PageTable_NoNotify:{
                qb.setTables("PageTable");
                SQLiteDatabase db = m_OpenHelper.getReadableDatabase();
                oCursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case TYPE_NoteTable:{
                qb.setTables("NoteTable");
                SQLiteDatabase db = m_OpenHelper.getReadableDatabase();
                oCursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case TYPE_BookTable:{
                qb.setTables("BookTable");
                SQLiteDatabase db = m_OpenHelper.getReadableDatabase();
                oCursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case TYPE_Settings:
            // Settings_NoNotify likewise covers the widget Settings URI.
            case TYPE_Settings_NoNotify:{
                qb.setTables("Settings");
                SQLiteDatabase db = m_OpenHelper.getReadableDatabase();
                oCursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case TYPE_DeviceData:{
                qb.setTables("DeviceData");
                SQLiteDatabase db = m_OpenHelper.getReadableDatabase();
                oCursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case TYPE_PageAttached:{
            	qb.setTables("PageAttached");
                SQLiteDatabase db = m_OpenHelper.getReadableDatabase();
                oCursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case TYPE_Tag:{
            	qb.setTables("Tag");
                SQLiteDatabase db = m_OpenHelper.getReadableDatabase();
                oCursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case TYPE_PageTagMap:{
            	qb.setTables("PageTagMap");
                SQLiteDatabase db = m_OpenHelper.getReadableDatabase();
                oCursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case TYPE_SyncMeta:{
            	qb.setTables("SyncMeta");
                SQLiteDatabase db = m_OpenHelper.getReadableDatabase();
                oCursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case TYPE_ShareMember:{
            	qb.setTables("ShareMember");
                // This case and the ones below open the database through getWritableDatabase; the
                // query itself only reads.
                SQLiteDatabase db = m_OpenHelper.getWritableDatabase();

                oCursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case TYPE_CoAuthor:{
            	qb.setTables("CoAuthor");
                SQLiteDatabase db = m_OpenHelper.getWritableDatabase();

                oCursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case TYPE_Schedule:{
                qb.setTables("ScheduleTable");
                SQLiteDatabase db = m_OpenHelper.getWritableDatabase();
                oCursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case TYPE_TodoList:{
                qb.setTables("TodoListTable");
                SQLiteDatabase db = m_OpenHelper.getWritableDatabase();
                oCursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case TYPE_ImgCache:{
                qb.setTables("ImgCacheTable");
                SQLiteDatabase db = m_OpenHelper.getWritableDatabase();
                oCursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case TYPE_rawQuery:{
                // The last path segment carries the SQL statement
                String strSql = uri.getLastPathSegment();
                // getLastPathSegment returns the decoded segment, so SQL encoded with Uri.encode
                // comes back as its original text. selectionArgs bind to its ? placeholders, while
                // projection, selection and sortOrder are ignored on this path.
                oCursor = m_OpenHelper.getReadableDatabase().rawQuery(strSql, selectionArgs);
                break;
            }
            // Any other code, including each NoNotify code other than PageTable and Settings, ends
            // here with an exception.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The cursor watches the request URI, so delete, insert or update through the same plain
        // URI notifies it. A write through a NoNotify or widget URI sends no change. A rawQuery
        // cursor watches its own rawQuery URI, which none of the write methods here ever notifies.
        oCursor.setNotificationUri(getContext().getContentResolver(), uri);
        return oCursor;
    }

    /**
     * Applies values to rows matching selection in the matched table and returns the count that
     * SQLiteDatabase.update reports. Each NoNotify code updates the same table as its plain code,
     * and only codes below 100 notify.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        int count;

        int typeMatched = m_urlMatcher.match(uri);
        switch(typeMatched){
            case TYPE_Member:{
                count = m_OpenHelper.getWritableDatabase().update("Member", values, selection, selectionArgs);
                break;
            }
            case TYPE_PageTable:{
                count = m_OpenHelper.getWritableDatabase().update("PageTable", values, selection, selectionArgs);
                break;
            }
            case TYPE_NoteTable:{
                count = m_OpenHelper.getWritableDatabase().update("NoteTable", values, selection, selectionArgs);
                break;
            }
            case TYPE_BookTable:{
                count = m_OpenHelper.getWritableDatabase().update("BookTable", values, selection, selectionArgs);
                break;
            }
            case TYPE_Settings:{
                count = m_OpenHelper.getWritableDatabase().update("Settings", values, selection, selectionArgs);
                break;
            }
            case TYPE_DeviceData:{
                count = m_OpenHelper.getWritableDatabase().update("DeviceData", values, selection, selectionArgs);
                break;
            }
            case TYPE_PageAttached:{
                count = m_OpenHelper.getWritableDatabase().update("PageAttached", values, selection, selectionArgs);
                break;
            }
            case TYPE_Tag:{
                count = m_OpenHelper.getWritableDatabase().update("Tag", values, selection, selectionArgs);
                break;
            }
            case TYPE_PageTagMap:{
                count = m_OpenHelper.getWritableDatabase().update("PageTagMap", values, selection, selectionArgs);
                break;
            }
            case TYPE_SyncMeta:{
                count = m_OpenHelper.getWritableDatabase().update("SyncMeta", values, selection, selectionArgs);
                break;
            }
            case TYPE_ShareMember:{
                count = m_OpenHelper.getWritableDatabase().update("ShareMember", values, selection, selectionArgs);
                break;
            }
            case TYPE_CoAuthor:{
                count = m_OpenHelper.getWritableDatabase().update("CoAuthor", values, selection, selectionArgs);
                break;
            }
            case TYPE_Schedule:{
                count = m_OpenHelper.getWritableDatabase().update("ScheduleTable", values, selection, selectionArgs);
                break;
            }
            case TYPE_TodoList:{
                count = m_OpenHelper.getWritableDatabase().update("TodoListTable", values, selection, selectionArgs);
                break;
            }
            // ImgCache and its NoNotify code share one case here, while the other tables list
            // their NoNotify cases separately below; both ways update the same table.
            case TYPE_ImgCache:
            case TYPE_ImgCache_NoNotify: {
                count = m_OpenHelper.getWritableDatabase().update("ImgCacheTable", values, selection, selectionArgs);
                break;
            }
            // The NoNotify cases repeat the plain updates; their codes, 101 and up, skip the
            // notify step after the switch.
            case TYPE_Member_NoNotify:{
                count = m_OpenHelper.getWritableDatabase().update("Member", values, selection, selectionArgs);
                break;
            }
            case TYPE_PageTable_NoNotify:{
                count = m_OpenHelper.getWritableDatabase().update("PageTable", values, selection, selectionArgs);
                break;
            }
            case TYPE_NoteTable_NoNotify:{
                count = m_OpenHelper.getWritableDatabase().update("NoteTable", values, selection, selectionArgs);
                break;
            }
            case TYPE_BookTable_NoNotify:{
                count = m_OpenHelper.getWritableDatabase().update("BookTable", values, selection, selectionArgs);
                break;
            }
            case TYPE_Settings_NoNotify:{
                count = m_OpenHelper.getWritableDatabase().update("Settings", values, selection, selectionArgs);
                break;
            }
            case TYPE_DeviceData_NoNotify:{
                count = m_OpenHelper.getWritableDatabase().update("DeviceData", values, selection, selectionArgs);
                break;
            }
            case TYPE_PageAttached_NoNotify:{
                count = m_OpenHelper.getWritableDatabase().update("PageAttached", values, selection, selectionArgs);
                break;
            }
            case TYPE_Tag_NoNotify:{
                count = m_OpenHelper.getWritableDatabase().update("Tag", values, selection, selectionArgs);
                break;
            }
            case TYPE_PageTagMap_NoNotify:{
                count = m_OpenHelper.getWritableDatabase().update("PageTagMap", values, selection, selectionArgs);
                break;
            }
            case TYPE_SyncMeta_NoNotify:{
                count = m_OpenHelper.getWritableDatabase().update("SyncMeta", values, selection, selectionArgs);
                break;
            }
            case TYPE_ShareMember_NoNotify:{
                count = m_OpenHelper.getWritableDatabase().update("ShareMember", values, selection, selectionArgs);
                break;
            }
            case TYPE_CoAuthor_NoNotify:{
                count = m_OpenHelper.getWritableDatabase().update("CoAuthor", values, selection, selectionArgs);
                break;
            }
            case TYPE_Schedule_NoNotify:{
                count = m_OpenHelper.getWritableDatabase().update("ScheduleTable", values, selection, selectionArgs);
                break;
            }
            case TYPE_TodoList_NoNotify:{
                count = m_OpenHelper.getWritableDatabase().update("TodoListTable", values, selection, selectionArgs);
                break;
            }
            // rawQuery and unmatched URIs are rejected, so SQL carried in a path cannot reach an
            // update.
            case TYPE_rawQuery:
            default:{
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        // Same rule as in delete and insert: codes below 100 notify on the request URI, while
        // widget URIs map to NoNotify codes and stay silent.
        if(typeMatched < 100) {
        	Log.d("match", "update notifiy");
        	getContext().getContentResolver().notifyChange(uri, null);
        }

        // A null selection updates every row, and the notification above is sent even when the
        // count is zero.
        return count;
    }
}
