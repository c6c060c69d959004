/*
 * Opens a file in another app with an ACTION_VIEW intent whose MIME type is chosen from the file
 * extension. It also defines the Bundle keys and status codes that download results are reported
 * with.
 */
package com.zendavel.qnote.utility;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.zendavel.qnote.R;

import java.io.File;

public class AttachUtility{
	
	/**
	 * Keys for the message, local file path and status carried in a download result Bundle;
	 * AttachFragment's handler reads them.
	 */
	public static final String DL_MSG = "dl_msg";
	public static final String DL_LOCAL_PATH = "dl_local_path";
	public static final String DL_STATUS = "dl_status";
	
	public static final int DL_STATUS_UNKNOWN = -1;
	public static final int DL_STATUS_OK = 0;
	public static final int DL_STATUS_NO_SD = 1;
	public static final int DL_STATUS_NO_FREE_SPACE = 2;
	public static final int DL_STATUS_CANCEL = 3;
	public static final int DL_STATUS_EXISTS_ON_DEVICE = 4;
	
	
	public static void startAnotherApp(Context m_context, String path, String fileExt){
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.addCategory("android.intent.category.DEFAULT");
		// Needed because the context may not be an Activity, and starting an activity from any
		// other context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The comparison ignores case, so "PDF" matches too. Office extensions map to one MIME
		// type with or without the trailing x, and any other extension becomes "application/" plus
		// the extension, so "zip" gives "application/zip".
		if(fileExt.equalsIgnoreCase("pdf"))
			intent.setDataAndType(Uri.fromFile(new File(path)),"application/pdf");
		else if(fileExt.equalsIgnoreCase("docx") || fileExt.equalsIgnoreCase("doc"))			
			intent.setDataAndType(Uri.fromFile(new File(path)), "application/msword");
		else if(fileExt.equalsIgnoreCase("pptx") || fileExt.equalsIgnoreCase("ppt"))
			intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.ms-powerpoint");
		else if(fileExt.equalsIgnoreCase("xlsx") || fileExt.equalsIgnoreCase("xls"))
			intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.ms-excel");
		else 
			intent.setDataAndType(Uri.fromFile(new File(path)), "application/"+fileExt);
		try{
			m_context.startActivity(intent);
		}catch(ActivityNotFoundException e){
			Toast.makeText(m_context, R.string.no_app_view, Toast.LENGTH_SHORT).show();
		}
	}
}
