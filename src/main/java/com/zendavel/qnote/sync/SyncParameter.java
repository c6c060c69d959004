/*
 * Defines the integer action codes and small payload holders used for sync requests. Each
 * SYNC_ACTION_* constant is a fixed int. The nested classes are plain mutable records with public
 * fields, filled either through their argument constructor or by assignment after the empty one.
 * In every holder, -1 in an int field and null in a String field mean the value has not been set.
 * None of the holders check or transform what they are given.
 */
package com.zendavel.qnote.sync;

public class SyncParameter
{
	/**
	 * Codes are grouped by numeric range: 4096 to 4104 for dump and list reads, and 8193 to 8324
	 * for add, edit, remove, sort and move changes. 12289 is for language, and 16385 to 16387 are
	 * for page reading and visibility. A new code must not reuse any value listed here, since the
	 * int alone names the action.
	 */
	public static final int SYNC_ACTION_DUMP_META = 4096;
	
	public static final int SYNC_ACTION_GET_BOOK_LIST = 4097;
	public static final int SYNC_ACTION_GET_NOTE_LIST = 4098;
	public static final int SYNC_ACTION_GET_PAGE_LIST = 4099;
	
	public static final int SYNC_ACTION_GET_TAG_LIST = 4100;
	public static final int SYNC_ACTION_GET_TAG_PAGE_LIST = 4101;
	
	public static final int SYNC_ACTION_GET_CALENDAR = 4102;
	public static final int SYNC_ACTION_GET_CALENDAR_BY_MONTH = 4103;
	
	public static final int SYNC_ACTION_GET_TASK_LIST = 4104;
	
	public static final int SYNC_ACTION_ADD_BOOK = 8193;
	public static final int SYNC_ACTION_ADD_NOTE = 8194;
	public static final int SYNC_ACTION_ADD_PAGE = 8195;
	public static final int SYNC_ACTION_ADD_TASK = 8196;
	public static final int SYNC_ACTION_ADD_CALENDAR = 8197;
	
	public static final int SYNC_ACTION_EDIT_BOOK = 8209;
	public static final int SYNC_ACTION_EDIT_NOTE = 8210;
	public static final int SYNC_ACTION_EDIT_PAGE = 8211;
	public static final int SYNC_ACTION_CHECK_TASK = 8212;
	public static final int SYNC_ACTION_EDIT_TASK = 8213;
	public static final int SYNC_ACTION_EDIT_CALENDAR = 8214;
	public static final int SYNC_ACTION_EDIT_TAG = 8215;
	public static final int SYNC_ACTION_ENCRYPT_PAGE = 8216;
	public static final int SYNC_ACTION_DECRYPT_PAGE = 8217;
	
	public static final int SYNC_ACTION_SHARE_BOOK = 8224;
	public static final int SYNC_ACTION_REMOVE_BOOK = 8225;
	public static final int SYNC_ACTION_REMOVE_NOTE = 8226;
	public static final int SYNC_ACTION_REMOVE_PAGE = 8227;
	public static final int SYNC_ACTION_CLEAR_TRASH = 8228;
	public static final int SYNC_ACTION_CHANGE_PAGE_PASSWORD = 8229;
	
	public static final int SYNC_ACTION_SORT_BOOK = 8257;
	public static final int SYNC_ACTION_SORT_NOTE = 8258;
	public static final int SYNC_ACTION_SORT_PAGE = 8259;
	
	public static final int SYNC_ACTION_MOVE_NOTE = 8322;
	public static final int SYNC_ACTION_MOVE_PAGE = 8323;
	public static final int SYNC_ACTION_RESTORE_PAGE = 8324;
	
	public static final int SYNC_ACTION_SET_LANG = 12289;
	
	public static final int SYNC_ACTION_READ_PAGE = 16385;
	public static final int SYNC_ACTION_PUBLIC_PAGE = 16386;
	public static final int SYNC_ACTION_PRIVATE_PAGE = 16387;
	
	public static class MoveNoteMeta {
		public int snid = -1;
		public int sbid = -1;
		public MoveNoteMeta() {
			
		}
		
		/**
		 * The empty constructor leaves both ids at -1. This one stores noteId in snid and bookId
		 * in sbid, in that order, so swapping the arguments silently swaps the ids.
		 */
		public MoveNoteMeta(int noteId, int bookId) {
			snid = noteId;
			sbid = bookId;
		}
	}
	
	public static class MovePageMeta {
		public int spid = -1;
		public int snid = -1;
		public MovePageMeta() {
			
		}
		
		public MovePageMeta(int pageId, int toNoteId) {
			spid = pageId;
			snid = toNoteId;
		}
	}
	
	public static class CalendarSyncMeta {
		public int year = -1;
		public int month = -1;
		
		public CalendarSyncMeta() {
			
		}
		
		/**
		 * Values are stored exactly as given with no range check, so a month of 0 or 13 passes
		 * through unchanged.
		 */
		public CalendarSyncMeta(int tmp_year, int tmp_month) {
			year = tmp_year;
			month = tmp_month;
		}
	}
	
	public static class ChangePagePasswordMeta {
		public int spid = -1;
		public String password = null;
		public String new_password = null;
		
		public ChangePagePasswordMeta() {
			
		}
		
		/**
		 * Both the current and the replacement password are kept as plain Strings in public
		 * fields.
		 */
		public ChangePagePasswordMeta(int targetSpid, String oldPassword, String newPassword) {
			spid = targetSpid;
			password = oldPassword;
			new_password = newPassword;
		}
	}
	
	public static class RenameTagMeta {
		public int tagID = -1;
		public String oldTagName = null;
		public int sameStid = -1;
		
		public RenameTagMeta() {
			
		}
		
		/**
		 * newStid is stored in the field sameStid, not in a field of its own name.
		 */
		public RenameTagMeta(int tagId, String oldName, int newStid) {
			tagID = tagId;
			oldTagName = oldName;
			this.sameStid = newStid;
		}
	}
	
	public static class AddPageMeta {
		public int cpid = -1;
		public String encrypted_code = null;
		
		public AddPageMeta() {
			
		}
		
		/**
		 * The string is stored as passed; no Base64 encoding or decoding happens here.
		 */
		public AddPageMeta(int tmp_cpid, String base64_encrypted_code) {
			cpid = tmp_cpid;
			encrypted_code = base64_encrypted_code;
		}
	}
	
	public static class ReadPageMeta {
		public int spid = -1;
		public String encrypt_code = null;
		
		public ReadPageMeta() {
			
		}
		
		public ReadPageMeta(int page_id, String base64_encrypt_code) {
			spid = page_id;
			encrypt_code = base64_encrypt_code;
		}
	}
}
