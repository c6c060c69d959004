/*
 * Holds only public string constants, with no methods or state, grouped as analytics categories,
 * actions and labels. The slide menu has one category, one click action and its labels. The sync
 * service has one category, request and result actions, and labels for each book, note, page,
 * calendar, task and other call. Being compile-time constants, the values are copied into each
 * class that reads them, so a changed value takes effect only once those callers are recompiled.
 */
package com.zendavel.qnote.analytics;

public class AnalyticsParameter {
    // Category name
    public static final String CATEGORY_SLIDE_MENU = "Slide_Menu";
    /**
     * Category for the sync service group; the file's own grouping pairs it with
     * ACTION_SYNC_REQUEST, ACTION_SYNC_RESULT and the LABEL_SYNC_ labels below.
     */
    public static final String CATEGORY_SYNC_SERVICE = "Sync_service";

    // Slide Menu actions
    public static final String ACTION_BUTTON_CLICK = "Button_Click";

    // Slide Menu labels
    public static final String LABEL_SLIDE_BUTTON = "Slide_Button";
    /**
     * Each slide menu label is Slide_ followed by the entry name; the value is the text that gets
     * reported, so renaming a constant is harmless but editing its value changes what is recorded.
     */
    public static final String LABEL_SLIDE_RECENT_VIEW = "Slide_Recent_View";
    public static final String LABEL_SLIDE_CALENDAR = "Slide_Calendar";
    public static final String LABEL_SLIDE_ALL_BOOKS = "Slide_All_Books";
    public static final String LABEL_SLIDE_SYNC = "Slide_Sync";
    public static final String LABEL_SLIDE_TEMPLATE = "Slide_Template";
    public static final String LABEL_SLIDE_NEW_PAGE = "Slide_New_Page";
    public static final String LABEL_SLIDE_NEW_IMAGE_PAGE = "Slide_New_Image_Page";
    public static final String LABEL_SLIDE_NEW_AUDIO_PAGE = "Slide_New_Audio_Page";
    public static final String LABEL_SLIDE_NEW_ATTACH_PAGE = "Slide_New_Attach_Page";
    public static final String LABEL_SLIDE_TAG = "Slide_Tag";
    public static final String LABEL_SLIDE_TASK = "Slide_Task";
    public static final String LABEL_SLIDE_LOGOUT = "Slide_Logout";

    // Sync service actions
    public static final String ACTION_SYNC_REQUEST= "Sync_Request";
    public static final String ACTION_SYNC_RESULT= "Sync_Result";


    // Sync service labels
    // Book
    public static final String LABEL_SYNC_GET_BOOK_LIST = "Sync_Get_Book_List";
    public static final String LABEL_SYNC_ADD_BOOK = "Sync_Add_Book";
    public static final String LABEL_SYNC_EDIT_BOOK = "Sync_Edit_Book";
    public static final String LABEL_SYNC_REMOVE_BOOK= "Sync_Remove_Book";
    public static final String LABEL_SYNC_SORT_BOOK = "Sync_Sort_Book";
    // Note
    public static final String LABEL_SYNC_GET_NOTE_LIST = "Sync_Get_Note_List";
    public static final String LABEL_SYNC_ADD_NOTE = "Sync_Add_Note";
    public static final String LABEL_SYNC_EDIT_NOTE = "Sync_Edit_Note";
    public static final String LABEL_SYNC_REMOVE_NOTE = "Sync_Remove_Note";
    public static final String LABEL_SYNC_MOVE_NOTE = "Sync_Move_Note";
    public static final String LABEL_SYNC_SORT_NOTE = "Sync_Sort_Note";
    // Page
    public static final String LABEL_SYNC_GET_PAGE_LIST = "Sync_Get_Page_List";
    public static final String LABEL_SYNC_ADD_PAGE = "Sync_Add_Page";
    public static final String LABEL_SYNC_EDIT_PAGE = "Sync_Edit_Page";
    public static final String LABEL_SYNC_REMOVE_PAGE = "Sync_Remove_Page";
    public static final String LABEL_SYNC_CLEAR_TRASH = "Sync_Clear_Trash";
    public static final String LABEL_SYNC_RESTORE_PAGE = "Sync_Restore_Page";
    public static final String LABEL_SYNC_SORT_PAGE = "Sync_Sort_Page";

    /**
     * These five labels follow the page group's sort label and keep the Sync_ prefix that every
     * sync label in this class carries.
     */
    public static final String LABEL_SYNC_PRIVATE_PAGE = "Sync_Private_Page";
    public static final String LABEL_SYNC_PUBLIC_PAGE = "Sync_Public_Page";
    public static final String LABEL_SYNC_MOVE_PAGE = "Sync_Move_Page";
    public static final String LABEL_SYNC_READ_PAGE = "Sync_Read_Page";
    public static final String LABEL_SYNC_DUMP_META = "Sync_Dump_Meta";
    // Calendar function
    public static final String LABEL_SYNC_GET_CALENDAR_BY_MONTH = "Sync_Get_Calendar_By_Month";
    public static final String LABEL_SYNC_ADD_CALENDAR = "Sync_Add_Calendar";
    public static final String LABEL_SYNC_EDIT_CALENDAR = "Sync_Edit_Calendar";
    public static final String LABEL_SYNC_REMOVE_CALENDAR = "Sync_Remove_Calendar";

    // TODO function
    public static final String LABEL_SYNC_ADD_TASK = "Sync_Add_Task";
    public static final String LABEL_SYNC_EDIT_TASK = "Sync_Edit_Task";
    public static final String LABEL_SYNC_REMOVE_TASK = "Sync_Remove_Task";
    public static final String LABEL_SYNC_CHECK_TASK = "Sync_Check_Task";
    // Other functions
    public static final String LABEL_SYNC_GET_TAG_LIST = "Sync_Get_Tag_List";
    public static final String LABEL_SYNC_SET_LANG = "Sync_Set_Lang";


}
