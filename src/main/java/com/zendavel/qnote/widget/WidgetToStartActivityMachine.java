/*
 * Chooses which note screens to open after a home-screen widget launch and opens them. The
 * constructor reads the widget's pending page id and type from GlobalSettingsApplication and
 * resolves a book id and note id from the database. start() then opens the login screen, a stack
 * ending in the recorded page, or a stack ending in the editor, and clears the pending widget
 * values. The context must be an Activity.
 */
package com.zendavel.qnote.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.LoginActivity;
import com.zendavel.qnote.bookview.BookActivity;
import com.zendavel.qnote.bookview.PageActivity;
import com.zendavel.qnote.bookview.PageListActivity;
import com.zendavel.qnote.editor.QNoteEditorActivity;
import com.zendavel.qnote.utility.ServerParameter;

public class WidgetToStartActivityMachine 
{
	private Context m_context = null;
	private GlobalSettingsApplication m_setting = null;
	/**
	 * Book and note ids resolved by the constructor; -1 means not found, and start() sends them on
	 * as they are.
	 */
	private int bookId = -1;
	private int noteId = -1;
	private int pageId = -1;
	private int widgetType = -1;
	/**
	 * -1 means there is no current setting; the constructor then stops before any lookup and
	 * start() opens only LoginActivity.
	 */
	private int settingId = -1;
	
	public WidgetToStartActivityMachine(Context context, GlobalSettingsApplication setting)
	{
		m_context = context;
		m_setting = setting;
		
		pageId = m_setting.getWidgetPageId();
		widgetType = m_setting.getWidgetType();
		
		settingId = DBUtilityAP.getCurrentSettingID(m_context);
		Log.v("QNoteWidgetStartActivity", "settingId:"+settingId);
		
		if(settingId == -1)
			return;
		
		// No recorded page, so the ids come from the default book and its default note, with a
		// scan of all books as the fallback.
		if(pageId == -1)
		{
			Log.v("QNoteWidgetStartActivity", "new");
			//check default book
			int settingID = DBUtilityAP.getCurrentSettingID(m_context);
			Cursor cursor = DBUtilityAP.queryDefaultBook(m_context, settingID);
			
			if(cursor!=null && cursor.getCount()>0)
			{
				bookId = DBUtilityAP.getFieldID(cursor, "cb_id");
				//check default note
				Cursor noteCursor = DBUtilityAP.queryDefaultNote(m_context, bookId);
				
				if(noteCursor!=null && noteCursor.getCount() > 0)
					noteId = DBUtilityAP.getFieldID(noteCursor, "cn_id");
				
				noteCursor.close();
			}
			
			cursor.close();
			
			// Fallback: walk the books in cursor order, skip system books, and stop at the first
			// non-system book whose notes query returns a row, taking its note id. If none
			// qualifies, noteId stays -1 and bookId holds the last non-system book visited, or its
			// earlier value if there was none.
			if(bookId<0 || noteId<0)
			{
				Cursor allBookCursor = DBUtilityAP.queryAllBooksCursor(m_context, settingID);
				allBookCursor.moveToFirst();
				while(!allBookCursor.isAfterLast()) 
				{
					if(allBookCursor.getInt(allBookCursor.getColumnIndex("book_type"))!=ServerParameter.BOOK_TYPE_SYSTEM)
					{
						bookId = allBookCursor.getInt(allBookCursor.getColumnIndex("cb_id"));
						String[] column = {"cn_id", "note_name"};
						Cursor noteCursor = DBUtilityAP.queryNotesCursorByBookID(m_context, bookId, column);
						if(noteCursor.getCount() > 0)
						{
							noteId = DBUtilityAP.getFieldID(noteCursor, "cn_id");
						}
						noteCursor.close();
					}
					
					if(bookId<0 || noteId<0)
						allBookCursor.moveToNext();
					else
						break;
				}
				allBookCursor.close();
			}
		}
		else
		{
			Log.v("QNoteWidgetStartActivity", "recent page:"+pageId);
			//get from DB 
			Cursor cursor = DBUtilityAP.queryPageByPageCID(m_context, pageId);
		
			bookId = DBUtilityAP.getFieldID(cursor, "p_bookid");
			noteId = DBUtilityAP.getFieldID(cursor, "p_noteid");
			
			cursor.close();
		}
	}
	
	public void start()
    {
		if(settingId == -1)
		{
			Intent mIntent = new Intent(m_context, LoginActivity.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			((Activity) m_context).startActivity(mIntent);
		}else
		{
			if(pageId!=-1) //recent page
			{
				// Launches run in order: BookActivity with CLEAR_TASK and NEW_TASK replaces the
				// existing task, then PageListActivity, then PageActivity for the recorded page.
				// Each launch in this branch casts m_context to Activity, so a non-Activity
				// context throws ClassCastException.
				Intent maintent = new Intent(m_context, BookActivity.class);
		    	Bundle listbundle = new Bundle();
		    	listbundle.putInt("bookID", bookId);
		    	maintent.putExtra("bookListBundle", listbundle);
		    	maintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    	maintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	maintent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    	((Activity) m_context).startActivity(maintent);
		    	
		    	Intent mIntentL = new Intent(m_context, PageListActivity.class);
		    	mIntentL.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	mIntentL.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    	// The list bundle is the book bundle plus list index 1 and the note id.
		    	listbundle.putInt("pageListIndex", 1);
		    	listbundle.putInt("noteID", noteId);
		    	listbundle.putInt("bookID", bookId);
		    	mIntentL.putExtra("pageListBundle", listbundle);
		    	((Activity) m_context).startActivity(mIntentL);
				
				Intent mIntent = new Intent(m_context, PageActivity.class);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		         
		        Bundle pageBundle = new Bundle();		        
		        pageBundle.putInt("pageID", pageId);
		        pageBundle.putInt("noteID", noteId);
		        pageBundle.putInt("bookID", bookId);			        
		        mIntent.putExtra("pageViewerBundle", pageBundle);
		        ((Activity) m_context).startActivity(mIntent);
			}else
			{//book activity--
				Intent maintent = new Intent(m_context, BookActivity.class);
		    	Bundle listbundle = new Bundle();
		    	listbundle.putInt("bookID", bookId);
		    	maintent.putExtra("bookListBundle", listbundle);
		    	maintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    	maintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	maintent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    	((Activity) m_context).startActivity(maintent);
		    	
		    	Intent mIntentL = new Intent(m_context, PageListActivity.class);
		    	mIntentL.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	mIntentL.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    	listbundle.putInt("pageListIndex", 1);
		    	listbundle.putInt("noteID", noteId);
		    	listbundle.putInt("bookID", bookId);
		    	mIntentL.putExtra("pageListBundle", listbundle);
		    	((Activity) m_context).startActivity(mIntentL);
				
			    // The editor gets noteID, bookID and pageType, which is the widget type and is -1
			    // if none was set; putExtras also adds the same keys to the intent's top-level
			    // extras.
			    Intent mIntent = new Intent(m_context, QNoteEditorActivity.class);
			    Bundle PageEditorBundle = new Bundle();		         
			    mIntent.putExtra("pageEditorBundle", PageEditorBundle);
				PageEditorBundle.putInt("noteID", noteId);
			    PageEditorBundle.putInt("bookID", bookId);	
			    PageEditorBundle.putInt("pageType", widgetType);			    
			    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mIntent.putExtras(PageEditorBundle);
				m_context.startActivity(mIntent);
			}
		}
		
		// Reset so the next construction reads -1 unless the widget stores new values; this also
		// runs on the login path.
		m_setting.setWidgetPageId(-1);
		m_setting.setWidgetType(-1);
    }
}
