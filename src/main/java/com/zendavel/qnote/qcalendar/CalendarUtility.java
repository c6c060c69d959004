/*
 * Records calendar events in the local database, mirrors each one into the HTML content of a note
 * page, and queues a sync action for it. Each public entry point starts an AsyncTask. The task
 * shows a non-cancelable spinner on the UI thread, does the database, page and sync-queue work in
 * the background, and dismisses the spinner when done. Adding writes a calendar row against the
 * default calendar page and appends a new event div to that page's body. Editing first checks that
 * the page and the calendar row exist, then updates the row and rebuilds every matching event div
 * in place.
 */
package com.zendavel.qnote.qcalendar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.R;
import com.zendavel.qnote.sync.QNoteSyncMachine2;
import com.zendavel.qnote.sync.SyncParameter;
import com.zendavel.qnote.utility.DomBuilder;
import com.zendavel.qnote.utility.PageInfoData;
import com.zendavel.qnote.utility.Parameter;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CalendarUtility {
	
	/**
	 * Returns at once, because the insert, the page update and the sync queueing run later on a
	 * background thread. Callers cannot assume the event is stored when this returns.
	 */
	public static void addCalendar(Context context, Parameter.CalendarTag item) {
		AddCalendarMachine addCal = new AddCalendarMachine(context, item);
		addCal.execute();
	}
	
	/**
	 * cpid is the client page ID whose page and event div are updated. If no such page exists, or
	 * no calendar row has item's calID, the task changes nothing and queues no sync.
	 */
	public static void editCalendar(Context context, Parameter.CalendarTag item, int cpid) {
		EditCalendarMachine editCal = new EditCalendarMachine(context, item, cpid);
		editCal.execute();
	}
	
	private static class AddCalendarMachine extends AsyncTask<Object, Object, Object> {

		Context m_context = null;
		Parameter.CalendarTag tag = null;
		/**
		 * Created in onPreExecute and dismissed in onPostExecute, so it is only non-null between
		 * those two callbacks.
		 */
		ProgressDialog mDialog;
		
		public AddCalendarMachine(Context context, Parameter.CalendarTag calItem) {
			m_context = context;
			tag = calItem;
		}
		
		@Override
		protected Object doInBackground(Object... arg0) {
			GlobalSettingsApplication loginInfo = null;
			try {
				// The application is reached through an Activity first and, when that cast fails,
				// through a Service. Any other Context type makes the second cast throw, which
				// ends the task with an exception.
				loginInfo = (GlobalSettingsApplication) ((Activity) m_context).getApplication();
			} catch (ClassCastException e) {
				loginInfo = (GlobalSettingsApplication) ((Service) m_context).getApplication();
			}
			
			// The new event is always attached to the default calendar page of the current
			// setting, not to a page the caller chooses.
			int defaultCalcpid = DBUtilityAP.getDefaultCalendarClientPageID(m_context, loginInfo.getSettingID());
			
			ContentValues cv = new ContentValues();

	        cv.put("pageid", defaultCalcpid);
	        cv.put("starttime", tag.startTime);
	        cv.put("endtime", tag.endTime);
	        cv.put("descript", tag.event);
	        cv.put("c_check_update", tag.event);
	        cv.put("c_calendar_id", tag.calID);
	        cv.put("c_all_day", tag.allDay?1:0);
	        
	        // The steps run in order: database row, then page HTML, then sync queue. A failure in
	        // a later step leaves the earlier ones already written.
	        DBUtilityAP.insertCalendar(m_context, cv, true);
			
	        contentAddCalendar(m_context, defaultCalcpid, tag);
	        
	        // Adding passes "-1" as the first ID, where editing passes the calendar ID; both pass
	        // the calendar ID second.
	        QNoteSyncMachine2.addSyncAction(m_context, "-1", tag.calID, SyncParameter.SYNC_ACTION_ADD_CALENDAR, -1, -1);
	        
			return null;
		}
		
		@Override
	    protected void onPostExecute(Object result)
	    {
			mDialog.dismiss();
	    }
		
		@Override
		protected void onPreExecute()
	    {
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
	    }
		
	}
	
	private static class EditCalendarMachine extends AsyncTask<Object, Object, Object> {

		Context m_context = null;
		Parameter.CalendarTag tag = null;
		/**
		 * Starts at -1 but is always overwritten by the constructor.
		 */
		int cpid = -1;
		ProgressDialog mDialog;
		
		public EditCalendarMachine(Context context, Parameter.CalendarTag calItem, int PageID) {
			m_context = context;
			tag = calItem;
			cpid = PageID;
		}
		
		@Override
		protected Object doInBackground(Object... arg0) {
			/* only update if the page exists */
	        Cursor pgCursor = DBUtilityAP.queryPageByPageCID(m_context, cpid);
			
			// Only the row count of the page cursor is used, and the cursor is closed on both
			// branches.
			if(pgCursor.getCount()>0) {
				pgCursor.close();
				/* only update if the calendar is in the calendar table */
		        Cursor cur = DBUtilityAP.queryCalendarByCalID(m_context, tag.calID);
		        
				// Both the page and the calendar row must exist. Otherwise the cursor is closed
				// and nothing is written or queued.
				if(cur.getCount()>0) {
					ContentValues cv = new ContentValues();

			        cv.put("pageid", cpid);
			        cv.put("starttime", tag.startTime);
			        cv.put("endtime", tag.endTime);
			        cv.put("descript", tag.event);
			        cv.put("c_check_update", tag.event);
			        cv.put("c_calendar_id", tag.calID);
			        cv.put("c_all_day", tag.allDay?1:0);
			        
			        // The update is keyed by calID and cpid. It writes the same columns as the add
			        // path, except that pageid is cpid instead of the default calendar page.
			        DBUtilityAP.updateCalendarByCalID(m_context, cv, tag.calID, cpid);
			        contentEditCalendar(m_context, cpid, tag);
			        
			        QNoteSyncMachine2.addSyncAction(m_context, tag.calID, tag.calID, SyncParameter.SYNC_ACTION_EDIT_CALENDAR, -1, -1);
				}
				cur.close();
			} else {
				pgCursor.close();
			}
			return null;
		}
		
		@Override
	    protected void onPostExecute(Object result)
	    {
			mDialog.dismiss();
	    }
		
		@Override
		protected void onPreExecute()
	    {
			mDialog = new ProgressDialog(m_context);
			mDialog.setMessage(m_context.getResources().getString(R.string.waiting));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
	    }
		
	}
	
	/**
	 * Appends one event div to the first body element of the page's HTML and saves the page.
	 * Nothing is saved when the page has no content or the content does not parse. If it parses
	 * but has no body, the document is still serialized and saved without a new div.
	 */
	private static void contentAddCalendar(Context context, int cpid, Parameter.CalendarTag tag) {
		Cursor pgCur = DBUtilityAP.queryPageByPageCID(context, cpid);
        PageInfoData pgInfo = new PageInfoData(pgCur);
        pgCur.close();
        
        String content = pgInfo.getPageContent();
        
        if(content!=null) {
        	DomBuilder domBuilder = new DomBuilder();
        	
        	Document doc = domBuilder.domBuildFromContent(content);
        	
            if (doc != null) {
            	NodeList bodyNodeList = doc.getElementsByTagName("body");
				if (bodyNodeList.getLength() > 0) {
					Node bodyNode = bodyNodeList.item(0);
					// All-day events show only the date, while timed events add hours and minutes.
					// Both are formatted in the device's default time zone.
					SimpleDateFormat sdf;
					if(tag.allDay) {
						sdf = new SimpleDateFormat("yyyy-MM-dd");
					}
					else {
						sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
					}
					
					Node newDivNode = domBuilder.createNewElementAndSet(doc, "div", null);
					domBuilder.setAttribute(newDivNode, "qn_calendar", "event");
					domBuilder.setAttribute(newDivNode, "class", "qn_calendar");
					domBuilder.setAttribute(newDivNode, "calendar_id", tag.calID);
					
					// startTime and endTime are treated as milliseconds since the epoch, as
					// Date(long) requires.
					Date startDate = new Date(tag.startTime);
					
					Node startSpanNode = domBuilder.createNewElementAndSet(doc, "span", null);
					domBuilder.setAttribute(startSpanNode, "class", "qn_calendar start");
					startSpanNode.setTextContent(sdf.format(startDate));
					
					Date endDate = new Date(tag.endTime);
					
					Node endSpanNode = domBuilder.createNewElementAndSet(doc, "span", null);
					domBuilder.setAttribute(endSpanNode, "class", "qn_calendar end");
					endSpanNode.setTextContent(sdf.format(endDate));

					Node descSpanNode = domBuilder.createNewElementAndSet(doc, "span", null);
					domBuilder.setAttribute(descSpanNode, "class", "qn_calendar desc");
					descSpanNode.setTextContent(tag.event);
					
					// Timed events get the layout start, " - ", end, " - ", description. All-day
					// events get start, " - ", description, and their end span is left out.
					newDivNode.appendChild(startSpanNode);
					newDivNode.appendChild(doc.createTextNode(" - "));
					if(!tag.allDay) {
						newDivNode.appendChild(endSpanNode);
						newDivNode.appendChild(doc.createTextNode(" - "));
					}
					newDivNode.appendChild(descSpanNode);
					
					bodyNode.appendChild(newDivNode);
				}
				
				String newContent = domBuilder.domtoString(doc);
				
				pgInfo.setPageContent(newContent);
				
				DBUtilityAP.updatePageByCID(context, pgInfo, true);
			}
        }
		
	}
	
	/**
	 * Rewrites in place every div whose class is exactly "qn_calendar", whose qn_calendar
	 * attribute is "event" and whose calendar_id equals tag.calID, then saves the page. Duplicates
	 * with the same ID are all rewritten, and a div with extra class names does not match. The
	 * page is saved even when no div matched.
	 */
	private static void contentEditCalendar(Context context, int cpid, Parameter.CalendarTag tag) {
		Cursor pgCur = DBUtilityAP.queryPageByPageCID(context, cpid);
        PageInfoData pgInfo = new PageInfoData(pgCur);
        pgCur.close();
        
        String content = pgInfo.getPageContent();
        
        if(content!=null) {
        	DomBuilder domBuilder = new DomBuilder();
        	
        	Document doc = domBuilder.domBuildFromContent(content);
        	
            if (doc != null) {
            	NodeList divNodeList = doc.getElementsByTagName("div");
            	
            	for(int i=0; i<divNodeList.getLength(); i++) {
            		Node divNode = divNodeList.item(i);
            		NamedNodeMap attr = divNode.getAttributes();
            		boolean isCalendar = false;
            		Node classNode = attr.getNamedItem("class");
            		Node qnCalendarNode = attr.getNamedItem("qn_calendar");
            		Node calendarIdNode = attr.getNamedItem("calendar_id");
            		if( classNode!=null &&
            			classNode.getNodeValue().equals("qn_calendar") &&
            			qnCalendarNode!=null &&
            			qnCalendarNode.getNodeValue().equals("event") &&
            			calendarIdNode !=null &&
            			calendarIdNode.getNodeValue().equals(tag.calID) ) {
            			isCalendar = true;
            		}
            		
            		if(isCalendar) {
            			// All existing children are removed first, so the rebuilt spans replace
            			// the old text instead of following it.
            			while(divNode.getFirstChild() != null) {
            				divNode.removeChild(divNode.getFirstChild());
            			}
            			
            			SimpleDateFormat sdf;
    					Node endSpanNode = null;
    					// The end span is built only for timed events, which gives the same layout
    					// the add path produces.
    					if(!tag.allDay) {
    						sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    						
    						Date endDate = new Date(tag.endTime);
    						
    						endSpanNode = domBuilder.createNewElementAndSet(doc, "span", null);
    						domBuilder.setAttribute(endSpanNode, "class", "qn_calendar end");
    						endSpanNode.setTextContent(sdf.format(endDate));
    					}
    					else {
    						sdf = new SimpleDateFormat("yyyy-MM-dd");
    					}
    					
    					Date startDate = new Date(tag.startTime);
    					
    					
    					Node startSpanNode = domBuilder.createNewElementAndSet(doc, "span", null);
    					domBuilder.setAttribute(startSpanNode, "class", "qn_calendar start");
    					startSpanNode.setTextContent(sdf.format(startDate));

    					Node descSpanNode = domBuilder.createNewElementAndSet(doc, "span", null);
    					domBuilder.setAttribute(descSpanNode, "class", "qn_calendar desc");
    					descSpanNode.setTextContent(tag.event);
    					
    					divNode.appendChild(startSpanNode);
    					divNode.appendChild(doc.createTextNode(" - ")); 
    					if(endSpanNode!=null) {
    						divNode.appendChild(endSpanNode);
        					divNode.appendChild(doc.createTextNode(" - "));
    					}
    					divNode.appendChild(descSpanNode);
    					
            		}
            	}

					
				String newContent = domBuilder.domtoString(doc);
				
				pgInfo.setPageContent(newContent);
				
				DBUtilityAP.updatePageByCID(context, pgInfo, true);
			}
        }
		
	}
	
}
