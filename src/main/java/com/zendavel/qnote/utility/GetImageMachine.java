/*
 * Builds attachment views whose images load in the background and fetches bitmaps for them from a
 * cached file, a local file, or over HTTP or HTTPS. getImage inflates the attachment layout, hands
 * its ImageView to ImageDownloader, and posts the layout to the caller's handler at once, before
 * the image has arrived. getBitmap resolves the URL through the image cache table and adds the
 * session id and quality type for URLs on the logged-in host. For remote images it reads the
 * bounds, fetches the bytes a second time and decodes them with a power-of-two sample size that
 * fits imgSize. The opts, conn and httpsURLConnection fields hold getBitmap's current decode and
 * connections so that cancelConnection can abort them.
 */
package com.zendavel.qnote.utility;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zendavel.login.servermanager.CommonResource;
import com.zendavel.qnote.DataBase.DBUtilityAP;
import com.zendavel.qnote.GlobalSettingsApplication;
import com.zendavel.qnote.R;
import com.zendavel.qnote.settings.SettingsUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class GetImageMachine 
{
	static final int timeoutConnection = 30000;
	static final int timeoutReadStream = 30000;
	/**
	 * Every getBitmap call overwrites these fields, so cancelConnection acts only on the latest
	 * request of this instance.
	 */
	BitmapFactory.Options opts = null;
	HttpURLConnection conn = null;
	HttpsURLConnection httpsURLConnection =null;
	/**
	 * imgSize gives the view's width and height in pixels, and it is also the bound the download
	 * decodes to. The layout carries attachTag as its tag when it reaches the handler.
	 */
	public static void getImage(Context context, String url, Handler handler, float imgSize[], Parameter.AttachTag attachTag) 
	{
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        RelativeLayout attachmentLayout = (RelativeLayout)layoutInflater.inflate(R.layout.edit_attachment, null);

    	ImageView imageView = (ImageView) attachmentLayout.findViewById(R.id.ic_main_img);
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)imgSize[0], (int)imgSize[1]);
        params.setMargins(6, 0, 6, 0);
    	imageView.setLayoutParams(params);
    	imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    	// This image shows until ImageDownloader swaps in its placeholder, and later the bitmap or
    	// the fallback image; -1 below means a failed download falls back to error_img.
    	imageView.setImageResource(R.drawable.error_img);
    	attachmentLayout.setTag(attachTag);
    	 
    	ImageDownloader dl = new ImageDownloader();
    	dl.download(context, url, imageView, imgSize, -1);
		Message msg = new Message();
		msg.obj = attachmentLayout;
		handler.sendMessage(msg);
	}
	
	/**
	 * Any of the three fields may still be null if getBitmap has not reached that step, hence each
	 * check.
	 */
	public void cancelConnection()
	{
	    if (opts!=null)
	    	opts.requestCancelDecode();
	    if (conn!=null)
	    	conn.disconnect();
	    if (httpsURLConnection!=null)
	    	httpsURLConnection.disconnect();
	}
    /**
     * Returns a bitmap sized for imgSize, or null on any failure. For a remote image with a
     * non-null screenSize it works as a size query: it writes the width and height into
     * screenSize[0] and [1] and returns null without decoding any pixels.
     */
    public Bitmap getBitmap(Context context, String url, float imgSize[], Integer screenSize[])
    {
    	Bitmap bitmap = null;
    	InputStream tempIs=null, is=null;
    	opts = new BitmapFactory.Options();
        try{ 
			 // load image from cache if file exist
			 Cursor cur = DBUtilityAP.queryImgCacheByURL(context, url);
			 if (cur.getCount()>0)
			 {
			 	String tmpurl = DBUtilityAP.getFieldText(cur, "img_cache_file");
			 	if (tmpurl!=null && !tmpurl.trim().equals(""))
			 	{
			 		File file = new File(tmpurl);
			 	    if (file.exists())
			 	    	url = tmpurl;
			 	}
			 }
			 cur.close();
			 
			 // local file
	    	 if (url.startsWith("/") || url.startsWith("file://"))
	    	 {
	    		 if (url.startsWith("file://"))
	    			 url = url.substring("file://".length());
	    		 File f = new File(url);
	    		 if (!f.exists())
	    			 return null;
	    		 // temporary editor files may not be fully written yet, wait until they can be decoded
	    		 if (url.contains("EditorTemp")) 
	    		 {
	    			 // Polls at most five times, one second apart, then continues whether or not a
	    			 // decode succeeded.
	    			 for(int i=0;i<5;i++)
	    			 {
	    				 Bitmap temp = BitmapFactory.decodeFile(url);
	    						 
	    				 if (temp!=null)
	    					 break;
		    			 Thread.sleep(1000);
	    			 }
	    		 }
	    	     is = new FileInputStream(url);
	             tempIs = new FileInputStream(url);
	    	 }
	    	 else
	    	 {
	    		 if (context!=null)
	    		 {
	    		 	GlobalSettingsApplication loginInfo = null;
	    		 	try
				 	{
	    		 		// The application is reached through the context as an Activity, or else
	    		 		// as a Service. For any other context the second cast throws, and the
	    		 		// outer catch returns null.
	    		 		Activity activity = (Activity) context;
	    		 		Application app = activity.getApplication();
	    		 		loginInfo = (GlobalSettingsApplication) app;
					 }
				 	catch(Exception e)
				 	{
				 		Service service = (Service) context;
				 		Application app = service.getApplication();
	    		 		loginInfo = (GlobalSettingsApplication) app;
				 	}
				 	
				 	// Only URLs without a type parameter are encoded; "?", ":", "/", "&", "=" and
				 	// "%" stay literal so the URL still parses.
				 	if (!url.contains("type"))
				 	{
						String tmpurl = Uri.encode(url, "?:/&=%");
						if (!tmpurl.trim().equals(""))
							url = tmpurl;
				 	}
				 	
				 	// Only applies to URLs on the logged-in host. A qnote URL without a type gets
				 	// ?type= with the quality setting plus &sid=. The second test runs after the
				 	// first and appends &sid= to any such URL that then contains type.
				 	if (loginInfo.getUser_2()!=null)
				 	{
					 	String server =loginInfo.getHost();
					 	String sid = loginInfo.getUser_2().getSid();
					 	if (server!=null && sid!=null && url.startsWith(server) && !url.contains("type") && url.contains("qnote"))
					 	{
					 		 String imgType = SettingsUtility.getImageSettingQuality(context);
					 	     url += "?type="+imgType;
					 	     url += "&sid="+sid;
					 	}
			 	
					 	if (server!=null && sid!=null && url.startsWith(server) && (url.contains("type") ) )
					 	{
					 		 url += "&sid="+sid;
					 	}
					}
	    		 }
		 	
	    		// Turns HTML-escaped separators back into plain ones, e.g. "a?x=1&amp;y=2" becomes
	    		// "a?x=1&y=2".
	    		url = url.replace("amp;", "");
	    		// Looked up again because the block above runs only for a non-null context. A null
	    		// context makes both lookups here throw, which ends in the outer catch.
	    		GlobalSettingsApplication loginInfo = null;
	    		try
			 	{
	    		 	Activity activity = (Activity) context;
	    		 	Application app = activity.getApplication();
	    		 	loginInfo = (GlobalSettingsApplication) app;
				}
			 	catch(Exception e)
			 	{
			 		Service service = (Service) context;
			 		Application app = service.getApplication();
    		 		loginInfo = (GlobalSettingsApplication) app;
			 	}
		 	
	    		URL url1 = new URL(url);
	    		if (loginInfo.getUseSSL().equals("1"))
	    		{
	    			httpsURLConnection = (HttpsURLConnection) url1.openConnection();
	    			httpsURLConnection.setConnectTimeout(timeoutConnection);
	    			httpsURLConnection.setReadTimeout(timeoutReadStream);		
	    			CommonResource.setConnectionPass(httpsURLConnection, null);

	    			httpsURLConnection.setDoInput(true);
	    			httpsURLConnection.connect();
	    			int response = httpsURLConnection.getResponseCode();
	    			if (response != HttpURLConnection.HTTP_OK)
	    			{
	    				Log.d("getBitmap", "connect error, " + httpsURLConnection.getResponseCode());
	    				return null;
	    			}
		    		
		    		tempIs = httpsURLConnection.getInputStream();
		    		// A stream can be read only once, so after this bounds-only pass a second
		    		// connection to the same URL supplies the bytes for the real decode.
		    		opts.inJustDecodeBounds = true;
		            BitmapFactory.decodeStream(tempIs, null, opts);
		        	if (screenSize!=null)
		        	{
		        		screenSize[0] = opts.outWidth;
		        		screenSize[1] = opts.outHeight;
		        		return null;
		        	}
		        	if (httpsURLConnection!=null)
		        	{
		        		httpsURLConnection = (HttpsURLConnection) new URL(url).openConnection();
		        		httpsURLConnection.setConnectTimeout(timeoutConnection);
		        		httpsURLConnection.setReadTimeout(timeoutReadStream);
		        		CommonResource.setConnectionPass(httpsURLConnection, null);
		        		httpsURLConnection.setDoInput(true);
		        		httpsURLConnection.connect();
	    			
		    	        // On a status other than 200, is stays null. readStream then throws a
		    	        // NullPointerException, and the outer catch turns it into a null result.
		    	        response = httpsURLConnection.getResponseCode();
						if(response == HttpURLConnection.HTTP_OK)
	    				{
	    					is = httpsURLConnection.getInputStream();
	    				}	
		        	}	
	    		}
	    		else
	    		{
	        	    conn = (HttpURLConnection) url1.openConnection();
		    		conn.setConnectTimeout(timeoutConnection);
		    		conn.setReadTimeout(timeoutReadStream);
		    		conn.setDoInput(true);
		    		conn.connect();
		    		int response = conn.getResponseCode();
					if (response != HttpURLConnection.HTTP_OK)
					{
						Log.d("getBitmap", "connect error, " + conn.getResponseCode());
						return null;
					}
		    		
		    		tempIs = conn.getInputStream();
				}

	    		// The HTTPS branch has already read the bounds from its first stream.
	    		if (opts.outWidth == 0)
	    		{
	    			opts.inJustDecodeBounds = true;
	            	bitmap = BitmapFactory.decodeStream(tempIs, null, opts);
	    		}
	        	if (screenSize!=null)
	        	{
	        		screenSize[0] = opts.outWidth;
	        		screenSize[1] = opts.outHeight;
	        		return null;
	        	}
	        	if (conn!=null)
	        	{
	        		// The first stream was used up by the bounds decode, so the bytes come from
	        		// this second request.
	        		conn = (HttpURLConnection) new URL(url).openConnection();
	        		conn.setConnectTimeout(timeoutConnection);
	        		conn.setReadTimeout(timeoutReadStream);
	        		conn.setDoInput(true);
	        		conn.connect();
	    			
					if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
    				{
    					is = conn.getInputStream();
    				}	
	        	}
	    	 }
	        	
	        	// resize bitmap to imgSize parameter
	        	byte[] data = readStream(is);
	        	if (data!=null)
	        	{
		        	float maxW = imgSize[0];
		        	float maxH = imgSize[1];
		        	opts.inJustDecodeBounds = false;
		        	// Each loop doubles the factor while halving once more would still exceed the
		        	// bound, using integer division. Example: 4000x3000 into 500x500 gives
		        	// 4000/8=500, not above 500, so scaleW=4; and 3000/8=375, so scaleH=4.
		        	if (opts.outWidth>maxW || opts.outHeight>maxH)
		        	{
		        		int scaleW = 1;
			            while (opts.outWidth / (2 * scaleW) > maxW) 
			            {
			                scaleW *= 2;
			            }
			            int scaleH = 1;
			            while (opts.outHeight / (2 * scaleH) > maxH) 
			            {
			            	scaleH *= 2;
			            }
			            // decode with inSampleSize
			            opts.inSampleSize = Math.max(scaleW, scaleH);
		        	}
		        	bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	        	}
	            tempIs.close();
	        	is.close();
	        	if (conn!=null)
	        		conn.disconnect();
	        	if (httpsURLConnection!=null)
	        		httpsURLConnection.disconnect();	
    	}
        catch(Exception e) 
        {
        	Log.e("getBitmap", e.toString());
        	return null;
        }
        catch(OutOfMemoryError oom)
        {
        	Log.e("OutOfMemoryError", oom.toString());
        	return null;
        }
        finally
        {
        	// Runs on every exit, early returns included, so those paths close their streams and
        	// connections too. Closing a stream a second time has no effect.
        	try
        	{
        		if (tempIs!=null)
        			tempIs.close();
        		if (is!=null)
        			is.close();
        	}
        	catch(IOException e)
        	{
        	}
        	if (conn!=null)
        		conn.disconnect();
        	if (httpsURLConnection!=null)
        		httpsURLConnection.disconnect();
        }
        return bitmap;
    }
    
    /**
     * Reads to end of stream in 1024-byte chunks and closes it. Returns null after an
     * IOException.
     */
    private byte[] readStream(InputStream inStream) 
	{   
	    ByteArrayOutputStream outStream = new ByteArrayOutputStream(); // create an empty byte array
	    byte[] buffer = new byte[1024];  // create a read buffer
	    int len = 0;
	    
	    try
	    {
		   // Read as many bytes as possible from the InputStream and append the output.
		   while ((len = inStream.read(buffer)) != -1) 
		   {
		       outStream.write(buffer, 0, len);
		   }
		   // Closing a ByteArrayOutputStream has no effect, so toByteArray still works after this.
		   outStream.close();
		   inStream.close();
	    }
	    catch (IOException e) 
	    {
	    	e.printStackTrace();
	    	return null;
		}
	    return outStream.toByteArray();  // return the collected bytes
	}
}
