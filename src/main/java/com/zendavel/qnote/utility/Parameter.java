/*
 * Gathers app-wide constants: integer codes for login results, sync outcomes, attachment kinds,
 * editor and tag types, plus string keys for passing values between components and folder names
 * for local storage. A few public static fields, such as user, externalIP, localIP and the ports,
 * are mutable and hold process-wide connection state. Any code can read or overwrite them, and
 * they start null or at -1 until set (webServerPort starts at 80). Three nested classes carry
 * parsed content: a calendar entry, a checklist line and an attachment that can be filled from a
 * database cursor.
 */
package com.zendavel.qnote.utility;

import android.database.Cursor;

import com.zendavel.qnote.api.model.User;

import java.util.HashMap;

public class Parameter {

    public static final int LOGIN_NAS_FAIL = 1;
    public static final int LOGIN_QNOTE_FAIL = 2;
    public static final int LOGIN_QNOTE_SUCCESS = 3;
    public static final int ALWAYS = 0;
    public static final int CELLULAR = 1;
    public static final String CONNECTIVITY = "connectivity";
    public static final String LOGIN_STATUS = "LoginStatus";
    /**
     * Shared by the whole process and null until assigned, so readers must handle null.
     */
    public static User user = null;
    public static String externalIP = null;
    public static HashMap<String, String> localIP = null;
    public static String myQnapCloud = null;
    /**
     * Both default ports start at -1 as a not-set marker, unlike webServerPort below, which starts
     * at 80.
     */
    public static int defaultPort = -1;
    public static int defaultPortSSL = -1;
    public static int webServerPort = 80;

    /**
     * A value stored under one of these keys must be read back with the same constant, since keys
     * match by exact text.
     */
    public static final String PAGE_EDITOR_BUNDLE_NAME = "pageEditorBundle";
    public static final String BOOK_ID = "bookID";
    public static final String PAGE_ID = "pageID";
    public static final String NOTE_ID = "noteID";
    public static final String PAGE_VER = "pageVersion";
    public static final String NEED_ROTATED="needRotated";
    public static final String PAGE_TYPE = "pageType";

    //image quality
    public static final String QUALITY = "quality";
    /**
     * Quality levels 1 to 4 run from original to low; the strings below name the same levels in
     * the same order.
     */
    public static final int TYPE_IMG_QUALITY_ORIGINAL = 1;
    public static final int TYPE_IMG_QUALITY_HIGH = 2;
    public static final int TYPE_IMG_QUALITY_MIDDLE = 3;
    public static final int TYPE_IMG_QUALITY_LOW = 4;

    public static final String IMG_QUALITY_ORIGINAL = "origin";
    public static final String IMG_QUALITY_HIGH = "large";
    public static final String IMG_QUALITY_MIDDLE = "middle";
    public static final String IMG_QUALITY_LOW = "small";

    //server page type
    public static final int ORIGINAL_PAGE = 0;
    public static final int NEW_PAGE = 1;

    public static final String CAMERA_EDIOR = "cameraEditor";


    /**
     * Folder names for local storage; DEFAULT_FOLDER below starts with a slash and repeats
     * ROOT_FOLDER as its first segment.
     */
    public static final String ROOT_FOLDER = "Qnotes";
    public static final String PIC_FOLDER = "picture";
    public static final String PIC_CACHE_FOLDER = ".pic_cache";
    public static final String FILE_FOLDER = "file";
    public static final String RECORD_FOLDER = "record";
    public static final String THUMB_FOLDER = "thumb";
    public static final String TEMP_FOLDER = "temp";
    public static final String XHTML_BASE_DATA_FILENAME = "XHTML_BASE_DATA.html";

    public static final String DEFAULT_FOLDER = "/Qnotes/localfolder";


    public static final int MESSAGE_WEBVIEW_RELOAD = 1000;
    public static final int MESSAGE_BOOLIST_RELOAD = 2000;
    public static final String MESSAGE_WEBVIEW_XHTML = "MESSAGE_WEBVIEW_XHTML";

    public static final String READ_XHTML_BASE = "file:///android_asset/XHTML_BASE.html";

    //book list type index
    public static final String TYPE_PAGE_LIST_INDEX = "pageListIndex";
    public static final int TYPE_NOTE_INDEX = 1;
    public static final int TYPE_TAG_INDEX = 2;

    //page type for create new page or Edit original page
    public static final int TYPE_NOT_ENCRYPTED_PAGE = 0;
    /**
     * Encryption codes 0 to 2 and page kinds 1 to 5 reuse the same numbers (TYPE_ENCRYPTED_PAGE
     * and TYPE_NEW_PAGE are both 1). An int from these constants must therefore be read knowing
     * which group it came from.
     */
    public static final int TYPE_ENCRYPTED_PAGE = 1;
    public static final int TYPE_ENCRYPTED_PAGE_NOT_SAVE_PASSWORD = 2;
    public static final int TYPE_NEW_PAGE = 1;
    public static final int TYPE_CAMERA_PAGE = 2;
    public static final int TYPE_VOICE_PAGE = 3;
    public static final int TYPE_ATTACHMENT_PAGE = 4;
    public static final int TYPE_TEMPLATE_PAGE = 5;
    public static final String ENCRYPT_CODE = "encrypt_code";
    public static final String ENCRYPT_CODE_TMP = "encrypt_code_tmp";

    public static final String ADD_PAGE_REMEMBER_CODE = "add_page_remember_code";

    //sync flag
    public static final int IS_NOT_SYNC = 0;
    public static final int IS_SYNC_OK = 1;

    //api status
    public static final int SYNC_STATUS_UPDATE = 1;
    public static final int SYNC_STATUS_DONE = 2;
    public static final int SYNC_STATUS_FAIL_BUT_SAVE = 3;
    public static final int SYNC_STATUS_FAIL_AND_DELETE = 4;
    public static final int SYNC_STATUS_COLLISION = 5;
    public static final int SYNC_STATUS_JASON_EXCEPTION = 6;
    public static final int SYNC_STATUS_CONNECT_ERROR = 7;
    public static final int SYNC_STATUS_DATA_REMOVED = 8;
    public static final int SYNC_STATUS_PWD_ERROR = 9;
    //Service
    public static final String SYNC_STATUS_STRING = "sync_status";
    public static final String SYNC_START_BROADCAST_STRING = "sync_start_broadcast";
    public static final String SYNC_UPDATE_BROADCAST_STRING = "sync_update_broadcast";
    public static final String SYNC_DONE_BROADCAST_STRING = "sync_done_broadcast";
    public static final String SYNC_RELOGIN_START_BROADCAST_STRING = "sync_relogin_start_broadcast";
    public static final String SYNC_RELOGIN_DONE_BROADCAST_STRING = "sync_relogin_done_broadcast";

    //attach source
    public static final int ATTACH_FROM_DB = 1;
    public static final int ATTACH_FROM_NETWORK_UPDATE = 2;

    //attach info key
    public static final String ATTACH_NAME = "attach_name";
    public static final String ATTACH_SIZE = "attach_size";
    public static final String ATTACH_EXT = "attach_ext";
    public static final String ATTACH_URL = "attach_url";
    public static final String ATTACH_PREPARE = "attach_prepare";

    //log operation code definition
    public static final int LOG_NOTCREATE = -1;
    public static final int LOG_DELETE = 0;
    public static final int LOG_CREATE = 1;
    public static final int LOG_UPDATE = 2;



    public static final String IMAGE_POS = "image_pos";
    /**
     * Key text matches exactly, so the spelling here must stay as written for stored values to be
     * found under it.
     */
    public static final String IMAGE_WIDTH = "image_widht";
    public static final String IMAGE_HEIGHT = "image_height";

    public static final String TAG_CID = "tagCID";  //Tag ID (ID on Client)
    public static final String TAG_STRING = "tagString";

    //Attach Type definition
    public static final int ATTACH_TYPE_IMG = 1;
    public static final int ATTACH_TYPE_AUDIO = 2;
    public static final int ATTACH_TYPE_VIDEO = 3;
    public static final int ATTACH_TYPE_FILE = 4;
    public static final int ATTACH_TYPE_FOLDER = 5;
    public static final int ATTACH_TYPE_TXT = 6;

    //XML Parsing Type definition
    public static int XML_PARSING_TYPE_GET_IMAGE = 1;
    public static int XML_PARSING_TYPE_GET_CHECKBOX = 16;
    public static int XML_PARSING_TYPE_GET_CANLENDAR = 1 << 8;

    //to do list
    public static final int TODO_FILTER_ALL = 0;
    public static final int TODO_FILTER_BOOK = 1;
    public static final int TODO_FILTER_NOTE = 2;
    public static final int TODO_FILTER_PAGE = 3;

    //attach operation
    public static final String IMAGE_ARRAY = "image_array";
    public static final String IMAGEVIEW_ARRAY = "imageview_array";

    public static final String DOWNLOADFOLDER = "download_folder";
    public static final String EDITOR_CAMERA = "editer_camera";

    public static final String TEMPLATE_XML = "templateXML";
    public static final String IMAGE_ROTATION = "image_rotation";
    public static final int ROTATE_RIGHT = 0;
    public static final int ROTATE_LEFT = 1;

    public static final String IMAGE_URL = "image_url";
    public static final String IMAGE_DELETE = "image_delete";

    //edit span type
    public static final int SPAN_TYPE_DEFAULT = 1;
    public static final int SPAN_TYPE_CALENDAR_START = 2;
    public static final int SPAN_TYPE_CALENDAR_END = 3;
    public static final int SPAN_TYPE_CALENDAR_DESC = 4;

    /**
     * Editor list kinds use 1 to 3 and HTML tag kinds use 4 to 7, so the two groups do not
     * overlap.
     */
    public static final int NUMBER_ITEM_EDITOR = 2;
    public static final int POINT_ITEM_EDITOR = 3;
    public static final int CHECKBOX_EDITOR = 1;
    //html tag type
    public static final int IMAGE_TAG = 5;
    public static final int P_TAG = 4;
    public static final int CALENDAR_TAG = 6;
    public static final int LI_TAG = 7;

    public static final String BOOK_LIST_BUNDLE_NAME = "bookListBundle";
    public static final String PAGE_LIST_BUNDLE_NAME = "pageListBundle";
    public static final String PAGE_VIEWER_BUNDLE_NAME = "pageViewerBundle";
    public static final int CONFIGURE_LANDSCAPE = 0;
    public static final int CONFIGURE_PORTRAIT = 1;
    //************calendar tag**************
    public static class CalendarTag {
        public long startTime;
        public long endTime;
        public String event;
        public String calID;
        public boolean allDay;

        public CalendarTag() {
            startTime = 0;
            endTime = 0;
            event = "";
            calID = null;
            allDay = false;
        }
    }

    //*************CheckboxTag**************
    public static class CheckboxTag {
        public String content;
        public boolean bCheck;

        public CheckboxTag() {
            content = null;
            bCheck = false;
        }
    }

    //***************Attach Tag**********************
    public static class AttachTag {
        public int type; // image, audio, video, file
        public int cid; // client's id
        public String sid; // server's id
        public String path; // file path
        public String filename; // filename
        public int size; // file size
        public String ext; // file extension
        public String mime; // mime
        public long time; // time
        public boolean bAttached;
        public int from; // parse from db or download from web

        /**
         * A type of -1 matches none of the ATTACH_TYPE codes, marking an unfilled tag. sid and
         * filename start as empty strings, while path, ext and mime start null.
         */
        public AttachTag(){
            path = null;
            type = -1;
            sid = "";
            cid = -1;
            bAttached = false;
            size = -1;
            ext = null;
            mime = null;
            time = -1;
            from = ATTACH_FROM_DB;
            filename = "";
        }

        /**
         * Reads the cursor's current row without moving it, unlike PageInfoData and TagInfoData,
         * which move to the first row. A caller can therefore walk a cursor and build one tag per
         * row. Columns are found by name with getColumnIndex. from is set to ATTACH_FROM_DB and
         * bAttached to false regardless of the row's contents.
         */
        public AttachTag(Cursor cur) {

            path = cur.getString(cur.getColumnIndex("file_url"));
            type = cur.getInt(cur.getColumnIndex("type"));
            sid = cur.getString(cur.getColumnIndex("sa_id"));
            cid = cur.getInt(cur.getColumnIndex("ca_id"));
            size = cur.getInt(cur.getColumnIndex("file_size"));
            ext = cur.getString(cur.getColumnIndex("ext"));
            mime = cur.getString(cur.getColumnIndex("mime"));
            // file_time is read as an int and widened into the long field.
            time = cur.getInt(cur.getColumnIndex("file_time"));
            from = ATTACH_FROM_DB;
            bAttached = false;
            filename = cur.getString(cur.getColumnIndex("file_name"));

        }

        public int getCid() {
            return cid;
        }

        public String getSid() {
            return sid;
        }

        public String getPath() {
            return path;
        }

        public int getSize() {
            return size;
        }

        public String getExt() {
            return ext;
        }

        public String getMime() {
            return mime;
        }

        public long getTime() {
            return time;
        }

        public boolean isbAttached() {
            return bAttached;
        }

        public int getType() {
            return type;
        }

        public int getFrom() {
            return from;
        }

        public String getFilename() {
            return filename;
        }
    }
}
