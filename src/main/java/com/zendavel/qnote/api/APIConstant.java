/*
 * Holds six fixed string codes, with no methods or state: three data type names and three sync
 * action names.
 */
package com.zendavel.qnote.api;

public class APIConstant {
    public static final String DATA_TYPE_BOOK = "book";
    public static final String DATA_TYPE_NOTE = "note";
    public static final String DATA_TYPE_PAGE = "page";

    public static final String SYNC_ACTION_REMOVE_LOCAL = "rm_local";
    public static final String SYNC_ACTION_DOWNLOAD = "download";
    public static final String SYNC_ACTION_UPLOAD = "upload";
}
