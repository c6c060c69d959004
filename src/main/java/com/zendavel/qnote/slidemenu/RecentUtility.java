/*
 * Builds the recent-pages list from the page cursor returned for a user, in the cursor's order. At
 * most RECENT_COUNT pages are kept, and a page is skipped unless both its book and its note still
 * exist.
 */
package com.zendavel.qnote.slidemenu;

import android.content.Context;
import android.database.Cursor;

import com.zendavel.qnote.DataBase.DBUtilityAP;

import java.util.ArrayList;
import java.util.List;

public class RecentUtility {
	
	private static final int RECENT_COUNT = 5;
	
	public static List<RecentMeta> getRecentPageList(Context context, int userID){
		
		List<RecentMeta> rList = new ArrayList<RecentMeta>();
		Cursor c = DBUtilityAP.queryPageCursorByReadTime(context, userID);
		c.moveToFirst();
		
		// Skipped rows don't count, so a later row fills the gap: with the third row's book gone,
		// rows 1, 2, 4, 5 and 6 are returned.
		while(false == c.isAfterLast() && rList.size() < RECENT_COUNT){
			
			int bookID = c.getInt(c.getColumnIndex("p_bookid"));
			int noteID = c.getInt(c.getColumnIndex("p_noteid"));
			
			Cursor cb = DBUtilityAP.queryBookByBookCID(context, bookID);
			Cursor cn = DBUtilityAP.queryNoteByNoteCID(context, noteID);
			boolean validBook = (cb.getCount() > 0 ? true : false);
			boolean validNote = (cn.getCount() > 0 ? true : false);
			cb.close();
			cn.close();
			if(false == validBook || false == validNote){
				//invalid, skip this page
			}
			else{
				RecentMeta rm = new RecentMeta();
				rm.pageID = c.getInt(c.getColumnIndex("cp_id"));
				rm.pageTitle = c.getString(c.getColumnIndex("page_name"));
				rm.pageSummary = c.getString(c.getColumnIndex("p_summary"));
				rm.pageCoverUrl = c.getString(c.getColumnIndex("p_cover_url"));
				rm.pageUpdateTime = c.getString(c.getColumnIndex("p_update_time"));
				rList.add(rm);
			}
			
			c.moveToNext();
		}
		c.close();
		
		return rList;
	}

}
