/*
 * Linked TagStack node for one element: its tag code, checked and calendar flags, and task and
 * calendar ids.
 */
package com.zendavel.qnote.xmltransformer;

public class TagItem {

	boolean checked = false;
	int tag = -1;
	TagItem nextItem = null;
	boolean isCalendar = false;
	
	String taskID = null;
	String calendarID = null;
	
	public TagItem(){
		checked = false;
		tag = -1;
		nextItem = null;
		isCalendar = false;
		taskID = null;
		calendarID = null;
	}
	
}
