/*
 * Lists numeric codes exchanged with the note server: response statuses, type, permission and
 * share codes for notes, books and pages, and two server version strings. Apart from the status
 * codes and the page app types 0 to 2, each group sits in its own five-digit range. Pages start at
 * 10001, notes at 30001, book permissions at 40001, share types at 50001 and book types at 60001,
 * so a value shows which group it belongs to.
 */
package com.zendavel.qnote.utility;

public class ServerParameter {

    /**
     * Status values are all distinct: STATUS_OK is 0, and the two negative codes sit apart from
     * the positive ones.
     */
    public final static int STATUS_DATA_REMOVE_BY_SELF = 209;
    public final static int STATUS_DATA_REMOVE_BY_OTHER = 210;
    public final static int STATUS_SOMETHING_WRONG = 211;
    public final static int STATUS_COLLISION = 208;
    public final static int STATUS_UNKNOWN = -100;
    public static final int STATUS_OK = 0;
    public final static int STATUS_AUTH_ERROR = 101;
    public final static int STATUS_PWD_ERROR = 103;
    public static final int STATUS_CONNECT_ERROR = -2;
    public final static int STATUS_DATA_MODEL_ERROR = 502;
    public final static int STATUS_SYSTEM_ERROR = 503;
    public final static int STATUS_DB_INIT_ERROR = 504;
    
    //note type
    public static final int NOTE_TYPE_GENERAL = 30001;//general note
    public static final int NOTE_TYPE_TRASH = 30002;//recycle note
    public static final int NOTE_TYPE_COLLISION = 30003;//collision note
    
    //book type
    public static final int BOOK_TYPE_SYSTEM = 60001;
    public static final int BOOK_TYPE_GENERAL = 60002;
    
    //book auth
    public static final int BOOK_AUTH_OWNER = 40001;//book owner
    public static final int BOOK_AUTH_SHARED_FULLY = 40002;//share book permission
    public static final int BOOK_AUTH_SHARED_EDIT = 40003;//share book permission
    public static final int BOOK_AUTH_SHARED_READ_ONLY = 40004;//share book permission
    public static final int BOOK_AUTH_SHARED_FORBIDDEN = 40005;//share book permission
    
    public static final int BOOK_AUTH_SHARED_SYSTEM_DATA = 40006;
    public static final int BOOK_AUTH_SHARED_COLLISION_ACCESS = 40007;
    
    
    //share book type
    public static final int BOOK_SHARE_READ_ONLY = 50001;
    public static final int BOOK_SHARE_EDIT = 50002;
    public static final int BOOK_SHARE_FULLY = 50003;
    
    

    //app server page type
    public static final int PAGE_APP_TYPE_GENERAL = 0;
    public static final int PAGE_APP_TYPE_CALENDAR = 1;
    public static final int PAGE_APP_TYPE_TASK = 2;

    //server page type
    public static final int PAGE_TYPE_GENERAL = 10001; //general(web editor) page
    public static final int PAGE_TYPE_NETWORK_CLIP = 10002;
    public static final int PAGE_TYPE_IMAGE = 10003;
    public static final int PAGE_TYPE_FOOD = 10004;
    public static final int PAGE_TYPE_MAIL = 10005;
    public static final int PAGE_TYPE_EBOOK = 10006;
    public static final int PAGE_TYPE_APPLICATION = 10007;

    //server page version code defintion
    public static final String NOTE_STATION_VER_2_0_0 = "2.0.0";
    public static final String NOTE_STATION_VER_1_0_68 = "1.0.68";

}
