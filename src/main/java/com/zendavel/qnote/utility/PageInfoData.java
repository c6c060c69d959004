/*
 * Holds one note page as a mutable record. The no-argument constructor fills in sentinel defaults
 * for a page built in memory. The Cursor constructor copies the first row of a page query, column
 * by column, through DBUtilityAP. Integer columns that act as flags become booleans by testing for
 * a value above zero. The nested PageAttribute class packs three page features into the bit field
 * kept in mPageAttribute and unpacks them again. Apart from the constructors and that nested
 * class, each method only reads or writes one field.
 */
package com.zendavel.qnote.utility;

import android.database.Cursor;

import com.zendavel.qnote.DataBase.DBUtilityAP;

public class PageInfoData {
    private int mBookID; //page belong to book and note.
    private int mNoteID;
    private int mPageID;//client page id
    /**
     * Kept apart from the client ID in mPageID; the default constructor sets both to -1.
     */
    private int mServerPageID;
    private String mPageContent;
    private String mPageName;
    private String mPageCreateTime;
    private String mPageUpdateTime;
    private String mPageLastReadTime;
    /**
     * Bit field that PageAttribute encodes and decodes: bit 0 is to-do, bit 1 is image and bit 2
     * is calendar.
     */
    private int mPageAttribute;
    private int mSettingID;
    private int mPageType;
    private int mPageSort;
    private int mPageVer;
    private int mPageAppType;
    private String mCoverUrl;
    private String mImgLoc;
    private boolean mUpdateCheck;
    private String mSummary;
    private boolean mSyncDone;
    private String mPublicLink;

    private boolean mPageUpdate; // check page content  is update or not
    private boolean mPicClear; // clear old local pictures when updating page content
    private int encrypt;        // page encrypt
    private String encrypt_code_MD5;    // page password


    /**
     * Every ID, sort and version field starts at -1 and every text field at null. The two type
     * fields take the general constants from ServerParameter (10001 and 0). Both update flags
     * start true, the sync and picture-clear flags start false, and encrypt starts at 0.
     */
    public PageInfoData(){
        mBookID = -1;
        mNoteID = -1;
        mPageID = -1;
        mServerPageID = -1;
        mPageContent = null;
        mPageName = null;
        mPageCreateTime = null;
        mPageUpdateTime = null;
        mPageLastReadTime = null;
        // -1 has every bit set, so PageAttribute.getDecodePageAttribute(-1) reports to-do, image
        // and calendar all true.
        mPageAttribute = -1;
        mSettingID = -1;
        mPageType = ServerParameter.PAGE_TYPE_GENERAL;
        mPageSort = -1;
        mPageVer = -1;
        mPageAppType = ServerParameter.PAGE_APP_TYPE_GENERAL;
        mCoverUrl = null;
        mImgLoc = null;
        mUpdateCheck = true;
        mSummary = null;
        mSyncDone = false;
        mPublicLink = null;
        mPageUpdate = true;
        mPicClear = false;
        encrypt = 0;
        encrypt_code_MD5 = null;
    }

    /**
     * Moves the cursor to its first row and reads only that row, so any other rows are ignored and
     * the cursor's position changes as a side effect. Columns are looked up by name through
     * DBUtilityAP, so renaming a table column means changing the matching string here. mPicClear
     * is not read from the row and keeps Java's default of false.
     */
    public PageInfoData(Cursor cur){
        cur.moveToFirst();
        mBookID = DBUtilityAP.getFieldID(cur, "p_bookid");
        mNoteID = DBUtilityAP.getFieldID(cur, "p_noteid");
        mPageID = DBUtilityAP.getFieldID(cur, "cp_id");
        mServerPageID = DBUtilityAP.getFieldID(cur, "sp_id");
        mPageContent = DBUtilityAP.getFieldText(cur, "p_content");
        mPageName = DBUtilityAP.getFieldText(cur, "page_name");
        mPageCreateTime = DBUtilityAP.getFieldText(cur, "p_create_time");
        mPageUpdateTime = DBUtilityAP.getFieldText(cur, "p_update_time");
        mPageLastReadTime = DBUtilityAP.getFieldText(cur, "p_last_read_time");
        mPageAttribute = DBUtilityAP.getFieldID(cur, "p_attribute");
        mSettingID = DBUtilityAP.getFieldID(cur, "p_settingID");
        mPageType = DBUtilityAP.getFieldID(cur, "p_type");
        mPageSort = DBUtilityAP.getFieldID(cur, "p_sort");
        mPageVer = DBUtilityAP.getFieldID(cur, "p_ver");
        mPageAppType = DBUtilityAP.getFieldID(cur, "p_app_type");
        mCoverUrl = DBUtilityAP.getFieldText(cur, "p_cover_url");
        mImgLoc = DBUtilityAP.getFieldText(cur, "p_img_loc");
        // Stored as an integer column: any value above zero becomes true, while 0 and negative
        // values both give false.
        mUpdateCheck = DBUtilityAP.getFieldID(cur, "p_update_check") > 0? true:false;
        mSummary = DBUtilityAP.getFieldText(cur, "p_summary");
        mSyncDone = DBUtilityAP.getFieldID(cur, "p_sync_done") > 0? true:false;
        mPublicLink = DBUtilityAP.getFieldText(cur, "p_public_link");
        mPageUpdate =DBUtilityAP.getFieldID(cur, "p_page_update") > 0 ? true:false;
        encrypt = DBUtilityAP.getFieldID(cur,"p_encrypt");
        encrypt_code_MD5 = DBUtilityAP.getFieldText(cur,"p_encrypt_code_md5");
    }

    //********** Get Function
    public int getBookID(){
        return mBookID;
    }
    public int getPageID(){
        return mPageID;
    }
    public int getNoteID(){
        return mNoteID;
    }
    public int getServerPageID(){
        return mServerPageID;
    }
    public String getPageName(){
        return mPageName;
    }
    public String getPageContent(){
        return mPageContent;
    }
    public String getCreateTime(){
        return mPageCreateTime;
    }

    public String getUpdateTime(){
        return mPageUpdateTime;
    }

    public String getLastReadTime(){
        return mPageLastReadTime;
    }

    public int getPageAttribute(){
        return mPageAttribute;
    }

    public int getSettingID(){
        return mSettingID;
    }

    public int getPageType(){
        return mPageType;
    }

    public int getPageSort(){
        return mPageSort;
    }

    public int getVer(){
        return mPageVer;
    }

    public String getCoverUrl(){
        return mCoverUrl;
    }
    public String getImgLoc(){return  mImgLoc;}
    public boolean getUpdateCheck(){return mUpdateCheck;}
    public String getSummary(){return mSummary;};
    public boolean getSyncDone(){return mSyncDone;}
    public int getAppTtpe(){return mPageAppType;}
    public String getPublicLink(){return mPublicLink;}
    /**
     * Returns a Boolean boxed from the primitive field, so the result is never null.
     */
    public Boolean getPageUpdate(){return mPageUpdate;}



    //********** Set Function

    public void setBookID( int id ){
        mBookID = id;
    }

    public void setNoteID( int id ){
        mNoteID = id;
    }

    public void setPageID( int id ){
        mPageID = id;
    }

    public void setServerPageID( int id ){
        mServerPageID = id;
    }

    public void setPageName(String name){
        mPageName = name;
    }

    public void setPageContent( String content ){
        mPageContent = content;
    }

    public void setCreateTime( String time ){
        mPageCreateTime = time;
    }

    public void setUpdateTime( String time ){
        mPageUpdateTime = time;
    }

    public void setLastReadTime( String time ){
        mPageLastReadTime = time;
    }

    public void setPageAttribute( int attr ){
        mPageAttribute = attr;
    }

    public void setSettingID( int id ){
        mSettingID = id;
    }

    public void setPageType( int type ){
        mPageType = type;
    }

    public void setPageSort(int sort){
        mPageSort = sort;
    }

    public void setVer(int ver){
        mPageVer = ver;
    }

    public void setCoverUrl(String url){
        mCoverUrl = url;
    }

    public void setImgLoc(String imgLoc){
        mImgLoc = imgLoc;
    }

    public void setUpdateCheck(boolean check){
        mUpdateCheck = check;
    }
    public void setSummary(String summary){
        mSummary = summary;
    }
    public void setSyncDone(boolean done){
        mSyncDone = done;
    }
    public void setAppTtpe( int app_type ){
        mPageAppType = app_type;
    }
    public void setPublicLink(String publicLink){
        mPublicLink = publicLink;
    }
    public void setPageUpdate(boolean pageUpdate) { mPageUpdate = pageUpdate;}
    /**
     * Only set in memory, because neither constructor reads it from a cursor.
     */
    public void setPicClear(boolean picClear){mPicClear = picClear;}

    public boolean getPicClear(){return mPicClear;}


    /*-----------------------  static classes --------------------------------------*/
    public static class PageAttribute {
        private static final int TODO_BIT_IDX = 0;
        private static final int IMG_BIT_IDX = 1;
        private static final int CALENDAR_BIT_IDX = 2;

        public boolean bToDo = false;
        public boolean bImg = false;
        public boolean bCalendar = false;

        public PageAttribute(){}

        /**
         * Shifts each flag's 0 or 1 to its bit index and ORs the results. With to-do and calendar
         * set and image clear, this gives 1 | (1 << 2) = 5. Only bits 0 to 2 can be set, so
         * results lie in 0 to 7.
         */
        public static int getEncodePageAttribute(PageAttribute pageAttr){
            int encode = (pageAttr.bToDo == false? 0:1) << TODO_BIT_IDX;
            encode |= (pageAttr.bImg == false? 0:1) << IMG_BIT_IDX;
            encode |= (pageAttr.bCalendar == false? 0:1) << CALENDAR_BIT_IDX;

            return encode;
        }

        /**
         * Since << binds tighter than &, each test is code & (1 << index). Decoding 5 gives to-do
         * true (5 & 1 = 1), image false (5 & 2 = 0) and calendar true (5 & 4 = 4). Bits above
         * index 2 are ignored.
         */
        public static PageAttribute getDecodePageAttribute(int code){
            PageAttribute pageAttr = new PageAttribute();
            pageAttr.bToDo = (code & 1 << TODO_BIT_IDX) > 0;
            pageAttr.bImg = (code & 1 << IMG_BIT_IDX) > 0;
            pageAttr.bCalendar = (code & 1 << CALENDAR_BIT_IDX) > 0;

            return pageAttr;
        }

    }

    public int getEncrypt() {
        return encrypt;
    }

    public void setEncrypt(int encrypt) {
        this.encrypt = encrypt;
    }

    public String getEncrypt_code_MD5() {
        return encrypt_code_MD5;
    }

    public void setEncrypt_code_MD5(String encrypt_code_MD5) {
        this.encrypt_code_MD5 = encrypt_code_MD5;
    }
}
