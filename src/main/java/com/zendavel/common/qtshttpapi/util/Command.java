/*
 * Wraps one HTTP request, built from a command string, an optional form body and a timeout, and
 * runs it through several entry points that each check network availability first and then return
 * a two-element String array of a numeric status code and a payload. The constructors fix the URL,
 * body and timeout. The execute variants pick GET or POST and hand off to get/post, or drive
 * HttpURLConnection or Apache HttpClient directly. Image and file downloads reuse the same URL:
 * bitmaps are cached under a file name derived from that URL, and files are streamed into a
 * temporary sibling that replaces the target only when its size matches. An optional
 * ErrorHandlingContext receives the live connection and is polled for cancellation between lines,
 * while CancelGetFile stops a file download from another thread through the volatile running flag.
 */
package com.zendavel.common.qtshttpapi.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zendavel.common.debug.DebugLog;
import com.zendavel.common.errorhandling.ErrorHandlingContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Command
{
	private static final String TAG = "Command";
	/**
	 * Size in bytes (1 MiB) of the stream buffers and the read array in loadBitmapFromUrl; it is
	 * public and non-final, so other code can change it.
	 */
	public static int IO_BUFFER_SIZE = 1024*1024;
	/**
	 * Connect and read timeout in milliseconds for the text requests; the constructors and
	 * setTimeout turn any non-positive value into the 60000 ms default. The bitmap and file
	 * downloads use fixed 3000/15000 ms values instead.
	 */
	private int timeout = 60*1000;
	/**
	 * Stays null when the constructor gets a null Context; it is passed to NetworkCheck and to the
	 * cache directory lookup.
	 */
	private Context context;
	/**
	 * The constructors prefix the command with "http"; this loopback default is used only when the
	 * command is null.
	 */
	private String requestURL = "http://127.0.0.1/";
	/**
	 * Stays empty unless a constructor receives non-empty data; only the execute(String...)
	 * variants send it, and getCommand appends it to the URL.
	 */
	private String postData = "";
	/**
	 * Notified by getFileExecute with whole-number percentages; null turns progress reporting off.
	 */
	private PercentageListener percentageListener = null;
	/**
	 * Volatile so that a CancelGetFile call on another thread is seen by the download loop in
	 * getFileExecute, which resets the flag to true each time it starts.
	 */
	private volatile boolean running = true;
	
	
	public Command(Context con, String command)
	{
		if(con != null){
    		context = con;
    	}
		if(command != null){
			requestURL = "http"+ command;
		}else{
			requestURL = "http://127.0.0.1/";
		}
	}
	
	/**
	 * Follows the same URL rule as the two-argument constructor; a null or empty data string
	 * leaves postData as "", so a POST then sends an empty body.
	 */
	public Command(Context con, String command, String data)
	{
		if(con != null){
    		context = con;
    	}
		if(command != null){
			requestURL = "http"+ command;
		}else{
			requestURL = "http://127.0.0.1/";
		}
		
		if(data != null && !data.equals("")){
			postData = data;
		}
	}
	/**
	 * Delegates the URL setup, then stores the timeout; 0 or a negative value falls back to 60000
	 * ms.
	 */
	public Command(Context con, String command, int timeout){
		this(con,command);
		if(timeout > 0){
			this.timeout = timeout;
		}else{
			this.timeout = 60*1000;
		}
	}
	/**
	 * Combines the URL-and-body constructor with the timeout rule: values not above zero become
	 * 60000 ms.
	 */
	public Command(Context con, String command, String data, int timeout){
		this(con,command,data);
		if(timeout > 0){
			this.timeout = timeout;
		}else{
			this.timeout = 60*1000;
		}
	}
	/**
	 * Sends a GET through Apache DefaultHttpClient, using the timeout as both the connection and
	 * the socket timeout. It returns {"3", null} without network, {"1", body} decoded as UTF-8 on
	 * status 200, {"2", status} for other codes, {"8", null} on ClientProtocolException and {"4",
	 * null} on any other IOException.
	 */
	public String[] execute2()
	{
		String[] statusResponseStringPair = null;
		if(!checkNetworkConnected())
		{
			statusResponseStringPair = new String[]{String.valueOf(3),null};
			
		}
		else{
			DebugLog.log("+++++++++++++++");
			HttpGet httpRequest = new HttpGet(requestURL);
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
			HttpConnectionParams.setSoTimeout(httpParameters, timeout);
		    DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		    
		    try{
		    	HttpResponse httpResponse = httpClient.execute(httpRequest);
		    	if(httpResponse.getStatusLine().getStatusCode()==200){
					String strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8"); 
					statusResponseStringPair = new String[]{String.valueOf(1),strResult};
				}
				else{
					statusResponseStringPair = new String[]{String.valueOf(2),String.valueOf(httpResponse.getStatusLine().getStatusCode())};
				}
    		}catch(ClientProtocolException e){
				e.printStackTrace();
				statusResponseStringPair = new String[]{String.valueOf(8),null};
			}catch(IOException e){
				e.printStackTrace();
				statusResponseStringPair = new String[]{String.valueOf(4),null};
			}finally{
				// Runs on every path, including exceptions, so the connections of this per-call
				// client are released before the method returns.
				httpClient.getConnectionManager().shutdown();
			}
			
			DebugLog.log("----------------");
		}
		
		
		return statusResponseStringPair;
	}
	
	/**
	 * Picks the verb by an exact, case-sensitive match: only "POST" sends postData through
	 * post(url, data, ehc), and any other string becomes a GET. methodType must not be null, since
	 * equals is called on it. When there is no network the result is {"3", null} and no connection
	 * is opened.
	 */
	public String[] execute(String methodType,ErrorHandlingContext ehc)
	{
		String[] statusResponseStringPair = null;
		if(!checkNetworkConnected())
		{
			statusResponseStringPair = new String[]{String.valueOf(3),null};
		}
		else{
			String url = requestURL;
			String data = postData;
			
			if(methodType.equals("POST")){
				statusResponseStringPair = post(url, data, ehc);
			}
			else{
				statusResponseStringPair = get(url, ehc);
			}
		}
		return statusResponseStringPair;
	}
	
	/**
	 * Uses the same dispatch as the ErrorHandlingContext overload, but through the post and get
	 * overloads that have no cancellation, so a 200 reply never yields status "5".
	 */
	public String[] execute(String methodType)
	{
		String[] statusResponseStringPair = null;
		if(!checkNetworkConnected())
		{
			statusResponseStringPair = new String[]{String.valueOf(3),null};
		}
		else{
			
			
			String url = requestURL;
			String data = postData;
			
			if(methodType.equals("POST")){
				statusResponseStringPair = post(url, data);
			}
			else{
				statusResponseStringPair = get(url);
			}
		}
		return statusResponseStringPair;
	}
	
	/**
	 * Sends the request without setting a method, so HttpURLConnection uses its default GET, and
	 * registers the connection with ehc. Response lines are joined without separators, so "a\nb"
	 * comes back as "ab". A non-200 reply gives {"2", code}, a malformed URL {"8", null} and any
	 * other IOException {"4", null}.
	 */
	public String[] execute(ErrorHandlingContext ehc)
	{
		String[] statusResponseStringPair = null;
		if(!checkNetworkConnected())
		{
			statusResponseStringPair = new String[]{String.valueOf(3),null};
		}
		else{
			
			
			String url = requestURL;
			
			HttpURLConnection urlCon = null;
			BufferedReader in = null;
			try {
				//Prepare and send the request
				URL urlStructure = new URL(url);
				urlCon = (HttpURLConnection)urlStructure.openConnection();
				urlCon.setUseCaches(false);
				urlCon.setDoOutput(false);
				urlCon.setDoInput(true);
				urlCon.setRequestProperty("Connection", "close");
				urlCon.setRequestProperty("Charset", "UTF-8");
				urlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				urlCon.setConnectTimeout(timeout);
				urlCon.setReadTimeout(timeout);
				
				// The connection is handed over before connect(), so the context holds it for the
				// whole exchange, including the connect phase.
				if(ehc!=null)
				{
					ehc.setHttpUrlConnection(urlCon);
				}
				urlCon.connect();
				if(urlCon.getResponseCode()==200)
				{
					//Read in the return value
					in = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
					StringBuilder total_content = new StringBuilder();
					String line;
					while ((line = in.readLine()) != null) {
						total_content.append(line);
						// Checked only after a full line has been read, so cancellation takes
						// effect at line boundaries; a long line or a stalled read is not
						// interrupted by this check.
						if(ehc!=null && ehc.isCancelled())
						{
							urlCon.disconnect();
							total_content = null;
							break;
						}
					} 
					// Closes the reader on the normal path; on IOException the catch block closes
					// it instead.
					IOUtils.closeQuietly(in);
					// total_content is nulled only by the cancel branch, so a cancelled read maps
					// to status "5" rather than a partial body.
					if(total_content!=null)
						statusResponseStringPair = new String[]{String.valueOf(1),total_content.toString()};
					else
						statusResponseStringPair = new String[]{String.valueOf(5),null};
				}
				else
				{
					statusResponseStringPair = new String[]{String.valueOf(2),String.valueOf(urlCon.getResponseCode())};
				}
				
				urlCon.disconnect();
				
			}
			catch(MalformedURLException malformedError)
			{
				statusResponseStringPair = new String[]{String.valueOf(8),null};
			}
			catch (IOException e) {
				statusResponseStringPair = new String[]{String.valueOf(4),null};
				IOUtils.closeQuietly(in);
				if(urlCon != null)
					urlCon.disconnect();
				
			}
		}
		return statusResponseStringPair;
	}
	
	/**
	 * Plain GET without cancellation. The body is built by repeated String concatenation with line
	 * breaks dropped, and the reader is closed in finally on every path. It yields status "1",
	 * "2", "3", "4" or "8" with the same meanings as execute(ErrorHandlingContext).
	 */
	public String[] execute()
	{
		String[] statusResponseStringPair = null;
		if(!checkNetworkConnected())
		{
			statusResponseStringPair = new String[]{String.valueOf(3),null};
		}
		else{
			BufferedReader in = null;
			String url = requestURL;
			
			try {
				//Prepare and send the request
				URL urlStructure = new URL(url);
				HttpURLConnection urlCon = (HttpURLConnection)urlStructure.openConnection();
				urlCon.setUseCaches(false);
				urlCon.setDoOutput(false);
				urlCon.setDoInput(true);
				urlCon.setRequestMethod("GET");
				urlCon.setRequestProperty("Connection", "close");
				urlCon.setRequestProperty("Charset", "UTF-8");
				urlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				urlCon.setConnectTimeout(timeout);
				urlCon.setReadTimeout(timeout);
				
				urlCon.connect();
				if(urlCon.getResponseCode()==200)
				{
					//Read in the return value
					in = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
					String total_content = new String();
					String line;
					while ((line = in.readLine()) != null) {
						total_content += line;
					} 
					statusResponseStringPair = new String[]{String.valueOf(1),total_content};
				}
				else
				{
					statusResponseStringPair = new String[]{String.valueOf(2),String.valueOf(urlCon.getResponseCode())};
				}
				
				urlCon.disconnect();
				
			}
			catch(MalformedURLException malformedError)
			{
				statusResponseStringPair = new String[]{String.valueOf(8),null};
				
			}
			catch (IOException e) {
				statusResponseStringPair = new String[]{String.valueOf(4),null};
				
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return statusResponseStringPair;
	}
	
	/**
	 * Returns null without touching the network when NetworkCheck reports no connection; otherwise
	 * it defers to getBitmapFromServer, so even a cached image is only read in the connected case.
	 */
	public Bitmap getBitmapExecute() throws OutOfMemoryError, Exception
	{
		
		Bitmap bitmap = null;
		if(checkNetworkConnected())
		{
			bitmap = getBitmapFromServer();
		}
		return bitmap;
	}
	
	/**
	 * Builds a cache file name from the URL and decodes the cached file when it exists; otherwise
	 * it downloads the image, decodes it and saves it as PNG under that name. IOExceptions are
	 * printed and leave the result null.
	 */
	private Bitmap loadBitmapFromUrl(URL url)
	{
		InputStream in = null;
        BufferedOutputStream out = null;
        BitmapFactory.Options options = null;
		Bitmap bitmap = null;
		try {
			String destPath = CommonResource.getAvailableCacheDirPath(this.context);
			// An empty path means no cache directory is available; this method then returns null
			// instead of downloading without a cache, unlike getBitmapFromServer.
			if(destPath.equals("")){
				return bitmap;
			}
	        String url_str = url.toString();
        	int pos = 0;
        	// Any URL that contains "music.png" after position 0 maps to the single cache name
        	// "music", so all such URLs share one cached file.
        	if(url_str.indexOf("music.png")>0)
        	{
        		url_str = "music";
        	}
        	else
        	{
	        	try{
		        	
		        	if(url.toString().indexOf("size=")>0)
		        	{
		        		pos = url.toString().indexOf("size=");
		        	}
		        	String str_size = url.toString().substring(pos);
		        	pos = 0;
		        	if(url.toString().indexOf("imagepath=")>0)
		        	{
		        		pos = url.toString().indexOf("imagepath=")+10;
		        	}
		        	url_str = url.toString().substring(pos);
		        
		        	String []str = url_str.split("&sid");
		        
		        	if(str_size!=null)
		        		url_str = url.getHost()+"-"+str[0]+str_size;
		        	else
		        		url_str = url.getHost()+"-"+str[0];
        	
	        	}catch(Exception e){
	        		e.printStackTrace();
	        	}
        	}
        	// Replaces the path, port and query separators so the name is a single file inside
        	// destPath rather than a nested path.
        	url_str = url_str.replace("/", "-");
        	url_str = url_str.replace(":", "-");
        	url_str = url_str.replace("?", "-");
        	File f = new File(destPath,url_str);
        	
        	// inSampleSize 1 decodes at full resolution; the purgeable and input-shareable flags
        	// apply both when decoding the cached file and when decoding the downloaded bytes.
        	options = new BitmapFactory.Options();
        	options.inPurgeable = true;
            options.inInputShareable = true;
            options.inSampleSize = 1;
            
	        if(f.exists()){
	        	bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(),options);
	        }
	        else{
	        	in = new BufferedInputStream(url.openStream(), IO_BUFFER_SIZE);
	        	final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		        out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
		        byte[] buf=new byte[IO_BUFFER_SIZE]; 
                int cntBytes=0; 
		        // Copies only what available() reports as readable without blocking into the byte
		        // buffer, then decodes the collected bytes in one call.
		        while(in.available()>0){ 
		              cntBytes=in.read(buf); 
		              out.write(buf, 0, cntBytes); 
		        }
		        out.flush();
		        final byte[] data = dataStream.toByteArray();
		        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,options);
                
                // Only a successful decode is written to the cache, re-encoded as PNG; the PNG
                // encoder ignores the quality argument of 100.
                if(bitmap != null){
                    OutputStream fOut = new FileOutputStream(f);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.flush();
                    fOut.close();
                }
	        	
	        }
		} catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed here on the success and the IOException paths; a failure
            // while closing is only printed.
            try {
            	if(in!=null)
            		in.close();
                if(out!=null)
                	out.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
		
		
		
		return bitmap;

		
	}
	
	/**
	 * Uses the same cache naming and lookup as loadBitmapFromUrl, but it reads requestURL, applies
	 * fixed 3000 ms connect and 15000 ms read timeouts instead of the timeout field, and decodes
	 * straight from the connection stream. Socket, timeout, missing-file, URL and other IO errors
	 * are logged, and the method returns whatever bitmap was decoded so far, or null.
	 * OutOfMemoryError and non-IO exceptions reach the caller.
	 */
	public Bitmap getBitmapFromServer() throws OutOfMemoryError, Exception
	{
		InputStream is = null;
		Bitmap bitmap = null;
		try{
			URL imageUrl = new URL(requestURL);
            String destPath = CommonResource.getAvailableCacheDirPath(this.context);
            if(!destPath.equals("")){
    	        File f = null;
            	String url_str = imageUrl.toString();
            	if(url_str.indexOf("music.png")>0){
                	url_str = "music";
                }else{
		        	try{
		        		int pos = 0;
			        	if(imageUrl.toString().indexOf("size=")>0){
			        		pos = imageUrl.toString().indexOf("size=");
			        	}
			        	String str_size = imageUrl.toString().substring(pos);
			        	pos = 0;
			        	if(imageUrl.toString().indexOf("imagepath=")>0){
			        		pos = imageUrl.toString().indexOf("imagepath=")+10;
			        	}
			        	url_str = imageUrl.toString().substring(pos);
			        	
			        	String []str = url_str.split("&sid");
			        
			        	if(str_size!=null)
			        		url_str = imageUrl.getHost()+"-"+str[0]+str_size;
			        	else
			        		url_str = imageUrl.getHost()+"-"+str[0];
			        	
		        	}catch(Exception e){
		        		e.printStackTrace();
		        	}
            	}
            	url_str = url_str.replace("/", "-");
            	url_str = url_str.replace(":", "-");
            	url_str = url_str.replace("?", "-");
    	        f = new File(destPath,url_str);
    	        BitmapFactory.Options options = new BitmapFactory.Options();
    	        options.inPurgeable = true;
    	        options.inInputShareable = true;
    	        options.inSampleSize = 1;
                
                
		        if(f.exists()){
		        	bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(),options);
		        }else{
		        	URLConnection conn = new URL(requestURL).openConnection();
		            conn.setConnectTimeout(3000);
		            conn.setReadTimeout(15000);
		            conn.connect();
		            
		            is = conn.getInputStream();
		            bitmap = BitmapFactory.decodeStream(is);
		            
		            // A failed decode returns null and writes no cache file, so the next call
		            // downloads the image again.
		            if(bitmap != null){
		            	OutputStream fOut = new FileOutputStream(f);
		            	bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		            	fOut.flush();
		            	fOut.close();
		            }
		        	
		        }
            }else{
            	// With no cache directory the image is still fetched and decoded, but nothing is
            	// written to disk.
            	URLConnection conn = new URL(requestURL).openConnection();
	            conn.setConnectTimeout(3000);
	            conn.setReadTimeout(15000);
	            conn.connect();
	            
	            is = conn.getInputStream();
	            bitmap = BitmapFactory.decodeStream(is);
            }
            
            if(is == null)
            {
            	return bitmap;
            }
		} 
		catch (SocketException e) {
			DebugLog.logE("SocketException");		
			e.printStackTrace();
		}
		catch (SocketTimeoutException e) {
			DebugLog.logE("SocketTimeoutException");
			e.printStackTrace();	
		}
		catch(FileNotFoundException e){
			DebugLog.logE("FileNotFoundException");
			e.printStackTrace();
		}
		catch (MalformedURLException e) {
			e.printStackTrace();	
		}
		catch (IOException e) {
			e.printStackTrace();
			System.gc();
		}
		finally{
			// The connection stream is closed on every path, whichever branch opened it.
			if(is != null){   
		        try {   
		            is.close();   
		        } catch (IOException e) {   
		            e.printStackTrace();   
		        }   
		    }
		}
		return bitmap;
	}
	
	/**
	 * Downloads requestURL into f by writing to a sibling whose path is f's absolute path plus
	 * "temp" (/x/song.mp3 becomes /x/song.mp3temp), then moves it onto f only when its size equals
	 * the expected length. Returns that length on success, and 0 when there is no network, the
	 * sizes differ or an IO error occurs. An existing f is deleted once the connection is up, so a
	 * later failure leaves no file at f.
	 */
	public int getFileExecute(File f)
	{
		int fileLength = 0;
		if(!checkNetworkConnected())
		{
			return fileLength;
		}
		running = true;
		int writeFileLengthBytes = 0 ;
		InputStream is = null;
		FileOutputStream downloadingOutputStream = null;
		
		//Start caching to file from server
		try {
			URL u = new URL(this.requestURL);
			URLConnection conn = u.openConnection();
		    conn.setConnectTimeout(3000);
		    conn.setReadTimeout(15000);
		    conn.connect();
		    // getContentLength returns -1 when the server sends no length; that case is resolved
		    // after the loop.
		    fileLength = conn.getContentLength();
		    if(f.exists()){
		    	f.delete();
		    }
		    File tempDownloadingFile = new File(f.getAbsoluteFile()+"temp");

		    is = conn.getInputStream();
		    downloadingOutputStream = new FileOutputStream(tempDownloadingFile);
		    byte buf[] = new byte[8192];
		    do {
		        int numread = is.read(buf);
		        // Progress is reported only while fewer bytes than the length have been counted:
		        // 4096 of 16384 bytes gives (4096/16384)*100 = 25. With an unknown length of -1
		        // the condition is false, so no progress is reported.
		        if(this.percentageListener != null && writeFileLengthBytes < fileLength)
				{
					writeFileLengthBytes += numread;
					int percentage = (int)(((float)writeFileLengthBytes/fileLength) *100);
					this.percentageListener.notifyProgress(percentage);
					// Logs only at exact multiples of ten, so a chunk that jumps from 19 to 21
					// percent logs nothing for 20.
					if(percentage%10 ==0)
						DebugLog.log("Get file percentage: "+percentage+", total length: "+fileLength+", writeBytes: "+writeFileLengthBytes);
				}
		        // End of stream (-1) or an empty read ends the loop; clearing running through
		        // CancelGetFile ends it after the current chunk has been written.
		        if (numread <= 0)
		            break;
		        downloadingOutputStream.write(buf, 0, numread);
		    } while (running);
		    
		    downloadingOutputStream.flush();
		    downloadingOutputStream.close();
		    // With no Content-Length, the finished temp file's own size becomes the expected
		    // length so the check below passes; a cancelled transfer keeps -1 and fails it.
		    if(fileLength < 0 && running)
		    	fileLength = (int)tempDownloadingFile.length();
		    
		    // A cancelled or truncated transfer leaves the temp file shorter than the expected
		    // length, so it is deleted and 0 is returned.
		    if(tempDownloadingFile.length() == fileLength){
		    	if(f.exists()){
		    		f.delete();
		    	}
		    	// Commons IO moveFile throws when the destination already exists, which is why f
		    	// is deleted again just before the move.
		    	FileUtils.moveFile(tempDownloadingFile, f);
		    	DebugLog.log("Download file success");
		    }else{
		    	tempDownloadingFile.delete();
		    	fileLength = 0;
		    	DebugLog.log("Download file failed");
		    }
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			fileLength = 0;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			fileLength = 0;
		} catch (IOException e) {
			e.printStackTrace();
			fileLength = 0;
		} finally {
			// closeQuietly ignores nulls and close errors, so these calls cover the exception
			// paths; on success the output stream was already closed above.
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(downloadingOutputStream);
		}
		
		return fileLength;
		
	}
	
	
	public String getCommand()
	{
		return requestURL+postData;
	}
	
	/**
	 * Affects only requests made after the call; 0 or a negative value restores 60000 ms.
	 */
	public void setTimeout(int timeout)
	{
		if(timeout > 0){
			this.timeout = timeout;
		}
		else{
			this.timeout = 60*1000;
		}
	}
	
	/**
	 * getBitmapExecute, getFileExecute and every execute variant call this first; the stored
	 * context, which may be null, is passed through unchanged.
	 */
	public boolean checkNetworkConnected()
	{
		return NetworkCheck.isNetworkAvailable(this.context);		
	}
	
	public void setPercentageListener(PercentageListener listener)
	{
		this.percentageListener = listener;
	}
	
	/**
	 * Affects only getFileExecute, which resets the flag to true when the next download starts.
	 */
	public void CancelGetFile()
	{
		running = false;
	}
	
	
	/**
	 * POSTs to the given url, writing data (when non-null) before it reads the reply.
	 * DataOutputStream.writeBytes writes only the low byte of each char, so non-ASCII characters
	 * are not sent as UTF-8. A 200 reply gives {"1", body} with "\n" after every line, other codes
	 * give {"2", code}, and any exception gives {"8", null}.
	 */
	public String[] post(String url, String data)
	{
		String[] statusResponseStringPair = null;
		
		BufferedReader bufferReader = null;
		DataOutputStream dataOutputStream = null;
		try 
		{
			//Prepare and send the request
			URL urlStructure = new URL(url);
			HttpURLConnection urlCon = (HttpURLConnection)urlStructure.openConnection();
			urlCon.setRequestMethod("POST");
			urlCon.setUseCaches(false);
			urlCon.setDoInput(true); 
	        urlCon.setDoOutput(true);
			urlCon.setRequestProperty("Connection", "close");
			urlCon.setRequestProperty("Charset", "UTF-8");
			urlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			urlCon.setConnectTimeout(timeout); 
	        urlCon.setReadTimeout(timeout);
			if(data!=null)
			{
				// getOutputStream opens the connection implicitly, so the later connect() has no
				// further effect; request properties must be set before this point.
				dataOutputStream = new DataOutputStream(urlCon.getOutputStream());
				if(dataOutputStream!=null)
				{
					dataOutputStream.writeBytes(data);
					dataOutputStream.flush();
				}
			}
			urlCon.connect();
			if(urlCon.getResponseCode()==200)
			{
				bufferReader = new BufferedReader(
						new InputStreamReader(urlCon.getInputStream()));
				String line = null;
				StringBuilder sb = new StringBuilder();
				while ((line = bufferReader.readLine()) != null) {
					sb.append(line + "\n");
				}
				String response = "";
				if(sb!=null)
					response = sb.toString();
				statusResponseStringPair = new String[]{String.valueOf(1),response};
			}
			else
			{
				statusResponseStringPair = new String[]{String.valueOf(2),String.valueOf(urlCon.getResponseCode())};
			}
		}catch (Exception e2) 
		{
			e2.printStackTrace();
			statusResponseStringPair = new String[]{String.valueOf(8),null};
			
		} 
		finally 
		{
			// A failure while closing overrides any earlier result with {"8", null}, even after a
			// successful read.
			if (bufferReader != null) {
				try {
					bufferReader.close();
				} catch (IOException e) {
					e.printStackTrace();
					statusResponseStringPair = new String[]{String.valueOf(8),null};
					
				}
			}
			
			if(dataOutputStream != null) {
				try {
					dataOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					statusResponseStringPair = new String[]{String.valueOf(8),null};
					
				}
			}
			
		}
		return statusResponseStringPair;
		
	}
	/**
	 * Works like post(url, data), but registers the connection with ehc before sending and checks
	 * ehc for cancellation after each line. A cancelled read and a 200 reply with an empty body
	 * both give {"5", null}.
	 */
	public String[] post(String url, String data, ErrorHandlingContext ehc)
	{
		String[] statusResponseStringPair = null;
		
		BufferedReader bufferReader = null;
		DataOutputStream dataOutputStream = null;
		try 
		{
			//Prepare and send the request
			URL urlStructure = new URL(url);
			HttpURLConnection urlCon = (HttpURLConnection)urlStructure.openConnection();
			urlCon.setRequestMethod("POST");
			urlCon.setUseCaches(false);
			urlCon.setDoInput(true); 
	        urlCon.setDoOutput(true);
			urlCon.setRequestProperty("Connection", "close");
			urlCon.setRequestProperty("Charset", "UTF-8");
			urlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			urlCon.setConnectTimeout(timeout); 
	        urlCon.setReadTimeout(timeout);
			if(ehc!=null)
			{
				ehc.setHttpUrlConnection(urlCon);
			}
			if(data!=null)
			{
				dataOutputStream = new DataOutputStream(urlCon.getOutputStream());
				if(dataOutputStream!=null)
				{
					dataOutputStream.writeBytes(data);
					dataOutputStream.flush();
				}
			}
			urlCon.connect();
			if(urlCon.getResponseCode()==200)
			{
				bufferReader = new BufferedReader(
						new InputStreamReader(urlCon.getInputStream()));
				String line = null;
				StringBuilder sb = new StringBuilder();
				while ((line = bufferReader.readLine()) != null) {
					sb.append(line + "\n");
					if(ehc!=null&&ehc.isCancelled())
					{
						sb = null;
						break;
					}
				}
				String response = "";
				if(sb!=null)
					response = sb.toString();
				if(response!=null && !response.equals(""))
					statusResponseStringPair = new String[]{String.valueOf(1),response};
				else
					statusResponseStringPair = new String[]{String.valueOf(5),null};
			}
			else
			{
				statusResponseStringPair = new String[]{String.valueOf(2),String.valueOf(urlCon.getResponseCode())};
			}
		}catch (Exception e2) 
		{
			e2.printStackTrace();
			statusResponseStringPair = new String[]{String.valueOf(8),null};
			
		} 
		finally 
		{
			if (bufferReader != null) {
				try {
					bufferReader.close();
				} catch (IOException e) {
					e.printStackTrace();
					statusResponseStringPair = new String[]{String.valueOf(8),null};
					
				}
			}
			
			if(dataOutputStream != null) {
				try {
					dataOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					statusResponseStringPair = new String[]{String.valueOf(8),null};
					
				}
			}
			
		}
		return statusResponseStringPair;
		
	}
	
	/**
	 * GET counterpart of post(url, data): no body is written, each line gets a trailing "\n", and
	 * any exception, including a malformed URL, maps to {"8", null}.
	 */
	public String[] get(String url)
	{
		String[] statusResponseStringPair = null;
		BufferedReader bufferReader = null;
		
		//send URL
		try
		{
			URL urlStructure = new URL(url);
			HttpURLConnection urlCon = (HttpURLConnection)urlStructure.openConnection();
			urlCon.setRequestMethod("GET");
			urlCon.setUseCaches(false);
			urlCon.setDoInput(true); 
	        urlCon.setDoOutput(false);
			urlCon.setRequestProperty("Connection", "close");
			urlCon.setRequestProperty("Charset", "UTF-8");
			urlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			urlCon.setConnectTimeout(timeout); 
	        urlCon.setReadTimeout(timeout);
			
	        urlCon.connect();
	        if(urlCon.getResponseCode()==200)
			{
				bufferReader = new BufferedReader(
						new InputStreamReader(urlCon.getInputStream()));
				String line = null;
				StringBuilder sb = new StringBuilder();
				while ((line = bufferReader.readLine()) != null) {
					sb.append(line + "\n");
				}
				String response = "";
				if(sb!=null)
					response = sb.toString();
				
				statusResponseStringPair = new String[]{String.valueOf(1),response};
			}
	        else
			{
				statusResponseStringPair = new String[]{String.valueOf(2),String.valueOf(urlCon.getResponseCode())};
			}
	        urlCon.disconnect();
		}catch (Exception e2) 
		{
			e2.printStackTrace();
			statusResponseStringPair = new String[]{String.valueOf(8),null};
		} 
		finally 
		{
			if (bufferReader != null) {
				try {
					bufferReader.close();
				} catch (IOException e) {
					e.printStackTrace();
					statusResponseStringPair = new String[]{String.valueOf(8),null};
				}
			}
		}
		return statusResponseStringPair;
	}
	/**
	 * Adds ehc registration and per-line cancellation to get(url); a cancelled read and an empty
	 * 200 body both yield {"5", null}, so callers cannot tell them apart from the status alone.
	 */
	public String[] get(String url, ErrorHandlingContext ehc)
	{
		String[] statusResponseStringPair = null;
		BufferedReader bufferReader = null;
		
		//send URL
		try
		{
			URL urlStructure = new URL(url);
			HttpURLConnection urlCon = (HttpURLConnection)urlStructure.openConnection();
			urlCon.setRequestMethod("GET");
			urlCon.setUseCaches(false);
			urlCon.setDoInput(true); 
	        urlCon.setDoOutput(false);
			urlCon.setRequestProperty("Connection", "close");
			urlCon.setRequestProperty("Charset", "UTF-8");
			urlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			urlCon.setConnectTimeout(timeout); 
	        urlCon.setReadTimeout(timeout);
			if(ehc!=null)
			{
				ehc.setHttpUrlConnection(urlCon);
			}
			
	        urlCon.connect();
	        if(urlCon.getResponseCode()==200)
			{
				bufferReader = new BufferedReader(
						new InputStreamReader(urlCon.getInputStream()));
				String line = null;
				StringBuilder sb = new StringBuilder();
				while ((line = bufferReader.readLine()) != null) {
					sb.append(line + "\n");
					if(ehc!=null&&ehc.isCancelled())
					{
						sb = null;
						break;
					}
				}
				String response = "";
				if(sb!=null)
					response = sb.toString();
				
				if(response!=null && !response.equals(""))
					statusResponseStringPair = new String[]{String.valueOf(1),response};
				else
					statusResponseStringPair = new String[]{String.valueOf(5),null};
			}
	        else
			{
				statusResponseStringPair = new String[]{String.valueOf(2),String.valueOf(urlCon.getResponseCode())};
			}
	        urlCon.disconnect();
		}catch (Exception e2) 
		{
			e2.printStackTrace();
			statusResponseStringPair = new String[]{String.valueOf(8),null};
		} 
		finally 
		{
			if (bufferReader != null) {
				try {
					bufferReader.close();
				} catch (IOException e) {
					e.printStackTrace();
					statusResponseStringPair = new String[]{String.valueOf(8),null};
				}
			}
		}
		return statusResponseStringPair;
	}
	
}
