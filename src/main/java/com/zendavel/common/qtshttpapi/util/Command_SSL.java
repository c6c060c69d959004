/*
 * Sends HTTPS requests to a URL built from a command string and reports the outcome as a
 * two-element String array. The first entry is a numeric status code; the second is the body, an
 * HTTP status or null. The same instance also fetches bitmaps, caching them as PNG files in a
 * cache directory, and downloads files through a temporary file with progress callbacks. Before
 * connecting, several entry points call allowAllSSL, which installs process-wide defaults that
 * send certificate and host-name checks back to the platform's own trust manager and verifier
 * through this class. The Context is kept in a static field shared by every instance and used for
 * the network check and the cache path.
 */
package com.zendavel.common.qtshttpapi.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zendavel.common.debug.DebugLog;
import com.zendavel.common.errorhandling.ErrorHandlingContext;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Acts as its own X509TrustManager: allowAllSSL wraps the first instance used into the static
 * trustManager array, and every check is delegated to _PlatformTrust, so which instance was
 * wrapped does not change the outcome.
 */
public class Command_SSL implements X509TrustManager {

	private final static String	TAG					= "Command_SSL";

	/**
	 * Shared empty array handed out by getAcceptedIssuers on every call.
	 */
	private final static X509Certificate[]	_AcceptedIssuers	= new X509Certificate[]{};
	/**
	 * Static, so the last non-null Context passed to any constructor is used by every instance; a
	 * null argument keeps the earlier one.
	 */
	private static Context				context				= null;

	/**
	 * Built once, on the first allowAllSSL call, from whichever instance made it, and reused by
	 * all later calls.
	 */
	private static TrustManager[]		trustManager;
	// The platform's own certificate and host-name checks, to which this class hands every server.
	private final static X509TrustManager	_PlatformTrust		= platformTrustManager();
	/**
	 * Captured at class initialisation, before any allowAllSSL call replaces the default verifier.
	 * The wrapper installed there delegates to this value; reading the default again after
	 * installing the wrapper would return the wrapper itself and loop.
	 */
	private final static HostnameVerifier	_PlatformVerifier	= HttpsURLConnection.getDefaultHostnameVerifier();
	/**
	 * Used for both connect and read timeouts; non-positive values given to the constructors or
	 * setTimeout fall back to this 120000.
	 */
	private int	timeout	= 120000;	// millisecond 2 minutes 

	private String				requestURL	= "https://127.0.0.1/";
	/**
	 * Body sent on the execute("POST") paths; stays empty unless a constructor receives a
	 * non-empty string.
	 */
	private String				postData	= "";
	private PercentageListener	percentageListener = null;
	
	private volatile boolean cancelDownload = false;
	/**
	 * Cleared from another thread by CancelGetFile, hence volatile; getFileExecute resets it at
	 * its start and checks it after each written chunk.
	 */
	private volatile boolean running = true;
	
	public Command_SSL(Context context, String command)
	{
		if (context != null)
		{
			this.context = context;
		}

		if (command != null)
		{
			requestURL = "https" + command;
		}
		else
		{
			requestURL = "https://127.0.0.1/";
		}

	}

	/**
	 * As above, and keeps postData only when it is non-null and non-empty, so the default empty
	 * string is never replaced by null.
	 */
	public Command_SSL(Context context, String command, String postData)
	{
		if (context != null)
		{
			this.context = context;
		}

		if (command != null)
		{
			requestURL = "https" + command;
		}
		else
		{
			requestURL = "https://127.0.0.1/";
		}

		if (postData != null)
		{
			if (!postData.equals(""))
			{
				this.postData = postData;
			}
		}
	}

	/**
	 * Delegates, then applies the timeout; zero or negative keeps the 120000 default.
	 */
	public Command_SSL(Context context, String command, int timeout_new)
	{
		this(context, command);
		if (timeout_new > 0)
		{
			timeout = timeout_new;
		}
		else
		{
			timeout = 120000;
		}
	}

	public Command_SSL(Context context, String command, String postData, int timeout_new)
	{
		this(context, command, postData);
		if (timeout_new > 0)
		{
			timeout = timeout_new;
		}
		else
		{
			timeout = 120000;
		}
	}

	/**
	 * Calls post when path is exactly "POST" and get otherwise, so path must not be null. Unlike
	 * execute(String), it does not call allowAllSSL and relies on whatever default socket factory
	 * and verifier are already installed. Returns {"3", null} without connecting when no network
	 * is reported.
	 */
	public String[] execute(String path, ErrorHandlingContext context_eh) {

		String[] result_type = null;
		if (checkNetworkConnected() == false) {
			return new String[] { String.valueOf(3), null };
		}

		String urlStr = this.requestURL;
		String data = this.postData;

		if (path.equals("POST")) {
			result_type = post(urlStr, data, context_eh);
		} else {
			result_type = get(urlStr, context_eh);
		}

		return result_type;
	}

	/**
	 * Same dispatch as the overload above, but first installs the defaults through allowAllSSL so
	 * the request goes through this class's trust manager.
	 */
	public String[] execute(String path) {

		String[] result_type = null;
		if (checkNetworkConnected() == false) {
			return new String[] { String.valueOf(3), null };
		}

		allowAllSSL();

		String urlStr = this.requestURL;
		String data = this.postData;

		if (path.equals("POST")) {
			result_type = post(urlStr, data);
		} else {
			result_type = get(urlStr);
		}

		return result_type;
	}

	/**
	 * Plain GET on requestURL. Lines are concatenated without separators, so a body "a\nb" comes
	 * back as "ab", while get() would return "a\nb\n". Non-200 replies give {"2", status}. A bad
	 * URL gives "8", and any other I/O failure, including a rejected certificate, gives "4".
	 */
	public String[] execute() {

		if (checkNetworkConnected() == false) {
			return new String[] { String.valueOf(3), null };
		}

		allowAllSSL();
		BufferedReader rd = null;
		String[] result;
		try {

			String urlStr = this.requestURL;
			HttpsURLConnection conn;
			URL url;
			url = new URL(urlStr);
			conn = (HttpsURLConnection) url.openConnection();
			conn.setUseCaches(false);
			conn.setDoOutput(false);
			conn.setDoInput(true);
			conn.setRequestProperty("Connection", "close");

			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.connect();
			int stateCode = conn.getResponseCode();
			if (stateCode == HttpURLConnection.HTTP_OK) {
				rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line = null;
				StringBuilder total_content = new StringBuilder();
				while ((line = rd.readLine()) != null) {
					total_content.append(line);
				}
				String content = "";
				if (total_content != null) {
					content = total_content.toString();
				}

				result = new String[] { String.valueOf(1), content };
			} else {
				result = new String[] { String.valueOf(2), String.valueOf(conn.getResponseCode()) };
			}

			conn.disconnect();

		} catch (MalformedURLException e) {
			result = new String[] { String.valueOf(8), null };
		} catch (IOException e) {
			result = new String[] { String.valueOf(4), null };
		} finally {
			if (rd != null) {
				try {
					rd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	/**
	 * Same request as execute(), but without allowAllSSL. The connection is handed to context_eh
	 * before connecting, and cancellation is checked after each line.
	 */
	public String[] execute(ErrorHandlingContext context_eh) {

		String[] result;
		if (checkNetworkConnected() == false) {
			return new String[] { String.valueOf(3), null };
		}

		String urlStr = this.requestURL;
		BufferedReader rd = null;
		try {

			HttpsURLConnection conn;
			URL url;
			url = new URL(urlStr);
			conn = (HttpsURLConnection) url.openConnection();
			conn.setUseCaches(false);
			conn.setDoOutput(false);
			conn.setDoInput(true);
			conn.setRequestProperty("Connection", "close");

			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
            if(context_eh != null)
                context_eh.setHttpUrlConnection(conn);
			conn.connect();
			int stateCode = conn.getResponseCode();
			if (stateCode == HttpURLConnection.HTTP_OK) {
				rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line = null;
				StringBuilder total_content = new StringBuilder();
				while ((line = rd.readLine()) != null) {
					total_content.append(line);
                    // On cancel the buffer is dropped, so content stays empty and the result
                    // becomes {"5", null}, the same as an empty body.
                    if(context_eh!=null && context_eh.isCancelled()){
                        total_content = null;
                        break;
                    }
				}
				String content = "";
				if (total_content != null) {
					content = total_content.toString();
				}
				if (content == null || content.equals("")) {
					result = new String[] { String.valueOf(5), null };
				} else {
					result = new String[] { String.valueOf(1), total_content.toString() };
				}
			} else {
				result = new String[] { String.valueOf(2), String.valueOf(conn.getResponseCode()) };
			}

			conn.disconnect();

		} catch (MalformedURLException e) {
			result = new String[] { String.valueOf(8), null };
		} catch (IOException e) {
			result = new String[] { String.valueOf(4), null };
		} finally {
			IOUtils.closeQuietly(rd);
		}

		return result;
	}

	/**
	 * Returns null without touching the cache when no network is reported; otherwise installs the
	 * defaults and defers to getBitmapFromServer.
	 */
	public Bitmap getBitmapExecute() throws OutOfMemoryError, Exception {
		if (checkNetworkConnected() == false) {
			return null;
		}

		allowAllSSL();
		return getBitmapFromServer();
	}

	public boolean isClientTrusted(X509Certificate[] cert) {
		return true;
	}

	public boolean isServerTrusted(X509Certificate[] cert) {
		return true;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException {
		_PlatformTrust.checkClientTrusted(cert, authType);
	}

	/**
	 * Because this delegates to the platform trust manager, an unknown or invalid chain throws
	 * here and the handshake fails. Callers see an IOException: "4" in execute(), "8" in get and
	 * post, and null from the bitmap path.
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException {
		_PlatformTrust.checkServerTrusted(cert, authType);
	}

	/**
	 * Initialising the factory with a null KeyStore selects the system's default trust anchors,
	 * and the first manager returned is taken. Any failure becomes an IllegalStateException thrown
	 * during class initialisation, leaving the class unusable.
	 */
	private static X509TrustManager platformTrustManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			return (X509TrustManager) factory.getTrustManagers()[0];
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return _AcceptedIssuers;
	}

	/**
	 * Installs a default hostname verifier and SSL socket factory that check every server as the
	 * platform does.
	 */
	public void allowAllSSL() {
		HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return _PlatformVerifier.verify(hostname, session);
			}
		});

		SSLContext context = null;
		// The static array wraps an instance only once; every call still builds a fresh TLS
		// context around it.
		if (trustManager == null) {
			trustManager = new TrustManager[] { this };
		}
		try {
			context = SSLContext.getInstance("TLS");
			context.init(null, trustManager, new SecureRandom());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}

		// Sets the process-wide default, so HTTPS connections opened afterwards anywhere in the
		// process use this factory.
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}

	public String getCommand() {
		String command = requestURL + postData;
		return command;
	}

	public void setTimeout(int timeout_new) {
		if (timeout_new > 0) {
			timeout = timeout_new;
		} else {
			timeout = 120000;
		}
	}

	public boolean checkNetworkConnected() {
		// Passes the static context shared by all instances; every execute variant returns {"3",
		// null} when this is false.
		return NetworkCheck.isNetworkAvailable(context);
	}
	
	public void setPercentageListener(PercentageListener percentageListener){
		this.percentageListener = percentageListener;
	}
	
	/**
	 * Only running is read, by the getFileExecute loop, which stops after writing the chunk in
	 * progress. The shorter temp file then fails the length check and is deleted.
	 */
	public void CancelGetFile(){
		cancelDownload = true;
		running = false;
	}

	/**
	 * Looks for a cache file named after the URL and decodes it if present. Otherwise it downloads
	 * and decodes the image, then writes it back as PNG when decoding succeeds. With no cache
	 * directory it downloads without caching. Network and I/O errors are printed and yield null;
	 * OutOfMemoryError and other runtime exceptions are not caught.
	 */
	public Bitmap getBitmapFromServer() throws OutOfMemoryError, Exception {
		InputStream is = null;
		Bitmap myBitmap = null;
		HttpsURLConnection conn;
		String urlStr = this.requestURL;
		try {
			URL url = new URL(urlStr);
			
			String destPath = CommonResource.getAvailableCacheDirPath(context);
			if (!destPath.equals("")) {
				File file = null;
				String filename = url.toString();
				// Any URL containing "music.png" after its first character maps to the single
				// cache file "music".
				if (filename.indexOf("music.png") > 0) {
					filename = "music";
				} else {
					try{
						int index_start = 0;
					    // Without "size=" the index stays 0 and strsize becomes the whole URL;
					    // likewise a missing "imagepath=" leaves the whole URL as the name stem.
					    if(url.toString().indexOf("size=")>0 )
                        {
					    	index_start = url.toString().indexOf("size=");
                        }
						String strsize = url.toString().substring(index_start);
						
						index_start = 0;
						if(url.toString().indexOf("imagepath=")>0 )
						{
							// 10 skips the length of "imagepath=".
							index_start = url.toString().indexOf("imagepath=") + 10;
						}
						filename = url.toString().substring(index_start);
						String[] array = filename.split("&sid");
						if (strsize != null) {
							filename = url.getHost() + "-" + array[0] + strsize;
						} else {
							filename = url.getHost() + "-" + array[0];
						}
						
						
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				// A '/' left in would be read by File as a subdirectory under destPath.
				filename = filename.replace("/", "-");// remove the invalid characters
				filename = filename.replace(":", "-");
				filename = filename.replace("?", "-");

				file = new File(destPath, filename);

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				options.inInputShareable = true;
				// A sample size of 1 decodes at full resolution.
				options.inSampleSize = 1;

				if (file.exists()) {
					myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				} else {

					url = new URL(urlStr);
					conn = (HttpsURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					conn.setUseCaches(false);
					conn.setDoOutput(false);
					conn.setDoInput(true);
					conn.setConnectTimeout(timeout);
					conn.setReadTimeout(timeout);
					conn.connect();
					int stateCode = conn.getResponseCode();
					// A non-200 reply leaves myBitmap null, so nothing is cached and the next call
					// tries the network again.
					if (stateCode == HttpURLConnection.HTTP_OK) {
						is = conn.getInputStream();
						myBitmap = BitmapFactory.decodeStream(is);
					}

					conn.disconnect();

					// only cache a bitmap that was actually received
					if (myBitmap != null) {
						FileOutputStream fOut = new FileOutputStream(file);
						try {
							myBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
							fOut.flush();
						} finally {
							fOut.close();
						}
					}
				}

			} else {

				url = new URL(urlStr);
				conn = (HttpsURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setUseCaches(false);
				conn.setDoOutput(false);
				conn.setDoInput(true);
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
				conn.connect();
				int stateCode = conn.getResponseCode();
				if (stateCode == HttpURLConnection.HTTP_OK) {
					is = conn.getInputStream();
					myBitmap = BitmapFactory.decodeStream(conn.getInputStream());
				}

				conn.disconnect();
			}

		} catch (SocketException e) {
			DebugLog.logE("SocketException");
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			DebugLog.logE("SocketTimeoutException");
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			DebugLog.logE("FileNotFoundException");
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException ioException) {
			ioException.printStackTrace();
			System.gc();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return myBitmap;
	}

	/**
	 * Downloads requestURL into a sibling file named after the target plus "temp". It moves that
	 * file into place, replacing any existing target, only when its size equals the expected
	 * length. Returns the byte count on success and 0 when offline, cancelled, short or failing.
	 */
	public int getFileExecute(File file) {
		InputStream is = null;
		FileOutputStream bw = null;
		int contentLength = 0;

		if (checkNetworkConnected() == false) {
			return 0;
		}

		allowAllSSL();
		HttpsURLConnection conn;
		cancelDownload = false;
		running = true;
		String urlStr = this.requestURL;
		try {

			URL url = new URL(urlStr);
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setUseCaches(false);
			conn.setDoOutput(false);
			conn.setDoInput(true);
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.connect();
			contentLength = conn.getContentLength();
			
			int i = 0;

			// For "/d/f.bin" the temp file is "/d/f.bintemp".
			File tmpFile = new File(file.getAbsoluteFile() + "temp");
			is = conn.getInputStream();
			bw = new FileOutputStream(tmpFile);
			byte[] buf = new byte[8192];
			while (true) {
				int byteRead = is.read(buf);
				// Progress is reported only when the server sent a length. With 100000 bytes
				// expected, a first 8192-byte read gives (8192/100000)*100 = 8.19, truncated to 8.
				if (percentageListener != null && contentLength > 0) {
					i += byteRead;
					int num = (int) (((float) i / contentLength) * 100);
					percentageListener.notifyProgress(num);
					if (num % 10 == 0) {
						DebugLog.log("Get file percentage: "+ num +", total length: "+ contentLength +", writeBytes: "+ i);
					}
				}
				// read returns -1 at end of stream; a zero-length read also ends the loop.
				if (byteRead <= 0) {
					break;
				}
				bw.write(buf, 0, byteRead);
				if(!running)
					break;
			}
			bw.flush();
			bw.close();
			// Without a Content-Length (-1), a completed download adopts the temp file's size so
			// the check below passes; a cancelled one keeps -1 and is discarded.
			if (contentLength < 0 && running) {
				contentLength = (int) tmpFile.length();
			}
			if(tmpFile.length() == contentLength) {
    			if(file.exists()) {
    				file.delete();
    			}
				FileUtils.moveFile(tmpFile, file);
    			DebugLog.log("Download file success");
    		} else {
    			tmpFile.delete();
    			contentLength = 0;
    			DebugLog.log("Download file failed");
    		}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			contentLength = 0;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			contentLength = 0;
		} catch (IOException e) {
			e.printStackTrace();
			contentLength = 0;
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(bw);
		}

		return contentLength;
	}

	/**
	 * Writes data, when non-null, as the request body before reading the reply, and each response
	 * line is followed by "\n". Any exception, including a failure while closing a stream, turns
	 * the result into {"8", null}.
	 */
	public String[] post(String urlStr, String data) {
		BufferedReader rd = null;
		DataOutputStream dos = null;
		HttpsURLConnection conn = null;
		String[] result = null;

		try {
			URL url = new URL(urlStr);
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Connection", "close");

			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);

			if (data != null) {
				// Opening the output stream already connects, so the connect() call after it has
				// no further effect.
				dos = new DataOutputStream(conn.getOutputStream());
				if (dos != null) {
					// writeBytes sends only the low eight bits of each char, so data is expected
					// to be form-encoded ASCII, as the Content-Type states.
					dos.writeBytes(data);
					dos.flush();
				}
			}

			conn.connect();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line = null;
				StringBuilder total_content = new StringBuilder();
				while ((line = rd.readLine()) != null) {
					total_content.append(line + "\n");
				}

				String content = "";
				if (total_content != null) {
					content = total_content.toString();
				}

				result = new String[] { String.valueOf(1), content };
			} else {
				result = new String[] { String.valueOf(2), String.valueOf(conn.getResponseCode()) };
			}

		} catch (Exception e) {
			e.printStackTrace();
			result = new String[] { String.valueOf(8), null };
		} finally {
			if (rd != null) {
				try {
					rd.close();
				} catch (IOException e) {
					e.printStackTrace();
					result = new String[] { String.valueOf(8), null };
				}
			}
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {
					e.printStackTrace();
					result = new String[] { String.valueOf(8), null };
				}
			}
		}

		return result;
	}

	/**
	 * Same as post(String, String), but registers the connection with context_eh before writing.
	 * An empty or cancelled body yields {"5", null} instead of an empty success.
	 */
	public String[] post(String urlStr, String data, ErrorHandlingContext context_eh) {
		BufferedReader rd = null;
		DataOutputStream dos = null;
		HttpsURLConnection conn = null;
		String[] result = null;

		try {
			URL url = new URL(urlStr);
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Connection", "close");

			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
            if(context_eh!=null)
                context_eh.setHttpUrlConnection(conn);
			if (data != null) {
				dos = new DataOutputStream(conn.getOutputStream());
				if (dos != null) {
					dos.writeBytes(data);
					dos.flush();
				}
			}

			conn.connect();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line = null;
				StringBuilder total_content = new StringBuilder();
				while ((line = rd.readLine()) != null) {
					total_content.append(line + "\n");
                    if(context_eh!=null && context_eh.isCancelled()){
                        total_content = null;
                        break;
                    }
				}

				String content = "";
				if (total_content != null) {
					content = total_content.toString();
				}

				if (content == null || content.equals("")) {
					result = new String[] { String.valueOf(5), null };
				} else {
					result = new String[] { String.valueOf(1), content };
				}
			} else {
				result = new String[] { String.valueOf(2), String.valueOf(conn.getResponseCode()) };
			}

		} catch (Exception e) {
			e.printStackTrace();
			result = new String[] { String.valueOf(8), null };
		} finally {
			if (rd != null) {
				try {
					rd.close();
				} catch (IOException e) {
					e.printStackTrace();
					result = new String[] { String.valueOf(8), null };
				}
			}
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {
					e.printStackTrace();
					result = new String[] { String.valueOf(8), null };
				}
			}
		}

		return result;
	}
	
	/**
	 * GET on urlStr that appends "\n" after every line, so a body without a trailing newline gains
	 * one; an empty body still returns {"1", ""}.
	 */
	public String[] get(String urlStr) {
		BufferedReader	rd = null;
		HttpsURLConnection conn = null;
		String[] result = null;
		
		try {
			URL url = new URL(urlStr);
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setRequestProperty("Connection", "close");

			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.connect();
			int stateCode = conn.getResponseCode();
			if ( stateCode == HttpURLConnection.HTTP_OK) {
				rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line = null;

				StringBuilder total_content = new StringBuilder();

				while ((line = rd.readLine()) != null) {
					total_content.append(line + "\n");
				}

				String content = "";
				if (total_content != null) {
					content = total_content.toString();
				}
				result = new String[] { String.valueOf(1), content };
			} else {
				result = new String[] { String.valueOf(2), String.valueOf(conn.getResponseCode()) };
			}

			conn.disconnect();

		} catch (Exception e) {
			e.printStackTrace();
			result = new String[] { String.valueOf(8), null };
		} finally {
			if (rd != null) {
				try {
					rd.close();
				} catch (IOException e) {
					e.printStackTrace();
					result = new String[] { String.valueOf(8), null };
				}
			}
		}
		return result;
	}

	/**
	 * Cancellable counterpart of get: returns {"5", null} on an empty body or when context_eh
	 * reports cancellation between lines.
	 */
	public String[] get(String urlStr, ErrorHandlingContext context_eh) {
		BufferedReader	rd = null;
		HttpsURLConnection conn = null;
		String[] result = null;

		try {
			URL url = new URL(urlStr);
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(false);
			conn.setRequestProperty("Connection", "close");

			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
            if(context_eh != null)
                context_eh.setHttpUrlConnection(conn);
			conn.connect();
			int stateCode = conn.getResponseCode();
			if ( stateCode == HttpURLConnection.HTTP_OK) {
				rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line = null;

				StringBuilder total_content = new StringBuilder();

				while ((line = rd.readLine()) != null) {
					total_content.append(line + "\n");
                    if(context_eh!=null && context_eh.isCancelled()){
                        total_content = null;
                        break;
                    }
				}

				String content = "";
				if (total_content != null) {
					content = total_content.toString();
				}
				if (content == null || content.equals("")) {
					result = new String[] { String.valueOf(5), null };
				} else {
					result = new String[] { String.valueOf(1), content };
				}
			} else {
				result = new String[] { String.valueOf(2), String.valueOf(conn.getResponseCode()) };
			}

			conn.disconnect();

		} catch (Exception e) {
			e.printStackTrace();
			result = new String[] { String.valueOf(8), null };
		} finally {
			if (rd != null) {
				try {
					rd.close();
				} catch (IOException e) {
					e.printStackTrace();
					result = new String[] { String.valueOf(8), null };
				}
			}
		}
		return result;
	}
}
