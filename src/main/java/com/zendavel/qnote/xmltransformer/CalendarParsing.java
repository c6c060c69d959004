/*
 * The constructor splits one string into a start time, an end time and an event text, swallowing
 * index and date errors. isValid() reports whether all three were found.
 */
package com.zendavel.qnote.xmltransformer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CalendarParsing {	

	private long startTime = -1;
	private long endTime = -1;
	private String event = null;	
	
	// expects "start - end - event", with start and end as "yyyy-MM-dd hh:mm"
	public CalendarParsing(String str) {
		try{

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// Each stamp is exactly 16 characters, the length of the pattern, and is read as
			// 24-hour time in the default zone. A shorter string or an empty remainder throws an
			// index error, which is caught below, while a null str throws NullPointerException.
			String date = str.trim().subSequence(0, 16).toString().trim();
			String tempEvent = str.trim().subSequence(16, str.trim().length()).toString().trim();
			
			Date sdate = null;
			
			sdate=  sdf.parse(date);
			
			startTime = sdate.getTime();					

			if(tempEvent.charAt(0) == '-'){
				tempEvent = tempEvent.subSequence(1, tempEvent.length()).toString().trim();
			
				date = tempEvent.subSequence(0, 16).toString();
				tempEvent = tempEvent.subSequence(16, tempEvent.length()).toString().trim();
			
				sdate=  sdf.parse(date);			
				endTime = sdate.getTime();
			
				// An empty text after this dash still yields a valid, empty event.
				if(tempEvent.charAt(0) == '-')
					event = tempEvent.subSequence(1, tempEvent.length()).toString().trim();
			}
			
		}catch (IndexOutOfBoundsException e) {
		}catch (ParseException e) {
		}	
			
		
		
	}
	
	public boolean isValid(){
		
		if(startTime == -1 || endTime == -1 || event == null){
			return false;
		}else{
			return true;
		}
		
	}
	
	public long getStartTime(){
		return startTime ;
	}
	
	public long getEndTime(){
		return endTime ;
	}
	
	public String getEvent(){
		return event ;
	}
}
