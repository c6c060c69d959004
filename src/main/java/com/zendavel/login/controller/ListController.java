/*
 * Fetches network details about a server over HTTP or HTTPS and parses the JSON replies into plain
 * Java values. Each request is built from the Session's scheme, host, port and sid. getDomainList
 * and getLocalIpList each build a URL and call the two-argument getRequest. getRequest reads the
 * whole body as text, and any failure makes it return an empty string. The callers then return
 * whatever they had filled in before the failure, so a maintainer should expect partially filled
 * results rather than exceptions.
 */
package com.zendavel.login.controller;

import android.util.Log;

import com.zendavel.login.common.component.Session;
import com.zendavel.login.servermanager.CommonResource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListController{
	/**
	 * getRequest compares session.getSSL() against this exact text to choose an
	 * HttpsURLConnection, so getSSL is expected to return the scheme prefix including "://".
	 */
	private final static String SSLON="https://";
	/**
	 * Numeric status codes; 91 and 92 sit apart from the 0 to 15 run.
	 */
	public final static int ResponseStatusFailure = 0;
	public final static int ResponseStatusSuccess = 1;
	public final static int ResponseStatusFileExists = 2;
	public final static int ResponseStatusAuthFail = 3;
	public final static int ResponseStatusPermissionDenied = 4;
	public final static int ResponseStatusFileNotExist = 5;
	public final static int ResponseStatusFileExtracting = 6;
	public final static int ResponseStatusFileIOError = 7;
	public final static int ResponseStatusWFMClose = 8;
	public final static int ResponseStatusQuotaLimitExceeded = 9;
	public final static int ResponseStatusDenySource = 10;
	public final static int ResponseStatusDenyDest = 11;
	public final static int ResponseStatusMountIllegalName = 12;
	public final static int ResponseStatusMountExceedMax = 13;
	public final static int ResponseStatusExceedShareMax = 14;
	public final static int ResponseStatusNeedCheck = 15;
	public final static int ResponseStatusAjaxFail = 91;
	public final static int ResponseStatusEmptyResponse = 92;
	
	/**
	 * Returns a fixed five-slot array: [0] comma-joined private IPs, [1] the last DNS entry with
	 * the cloud-domain suffix checked below, [2] the last other DNS entry, [3] the first public IP
	 * and [4] the model name. Any slot whose data is missing, or that comes after a parse failure,
	 * stays null.
	 */
	public static String[] getDomainList(Session session){
		String[] questString = new String[5];;
		
		try {
			
			// The sid travels as a query parameter, which is why the log line below rebuilds the
			// URL without it.
			String destUrl = session.getSSL() + session.getServerHost() + session.getPort()+ "/qnote/api/v1/sys/network?sid=" +session.getSid();
			// the session id is kept out of the log
			Log.v("getDomainList","destUrl:"+session.getSSL() + session.getServerHost() + session.getPort()+ "/qnote/api/v1/sys/network");

	        // An empty string means the request failed, so nothing is parsed and every slot stays
	        // null.
	        String xmlString = getRequest(destUrl, session);
	        Log.v("getDomainList","xmlString:"+xmlString);
	        if (!xmlString.equals(""))
	        {
	        	// A body that is not a JSON object throws here, and the outer catch returns the
	        	// array with all slots null.
	        	JSONObject JSONObjectData = new JSONObject(xmlString);
	        		        	
	        	//Display Model Name
	        	String node;
	        	
	        	// getString throws when "display_model_name" is absent, so the catch falls back to
	        	// "model_name". If that key is also missing, the exception reaches the outer catch
	        	// and the IP and DNS parsing below is skipped.
	        	try{
	        		node = JSONObjectData.getString("display_model_name");
	        		if(node!=null)
	        			questString[4] = node;
	        	}catch(Exception e){
	        		node = JSONObjectData.getString("model_name");
	        		if(node!=null)
	        			questString[4] = node;
	        	}
	        	
	        	
	        	//Public IP List
	        	JSONArray publicIpList = JSONObjectData.getJSONArray("public_ip_list");
	        	if(publicIpList!=null){
	        		// getString(0) throws on an empty array, which ends parsing before the private
	        		// IP and DNS lists. A missing "public_ip_list" key does the same one line
	        		// earlier.
	        		node = publicIpList.getString(0);
	        		// JSON null entries come back from org.json as the text "null", so that text
	        		// is filtered out like a real null.
	        		if(node!=null && !node.equals("null"))
	        			questString[3] = publicIpList.getString(0);
	        	}
	        	
	        	String privateIP = "";
	        	//Private IP
	        	JSONArray privateIPList = JSONObjectData.getJSONArray("private_ip_list");
	        	if(privateIPList!=null){
	        		for(int j=0;j<privateIPList.length();j++){
	        			
	        			node = privateIPList.getString(j);
	        			if(node!=null && !node.equals("null")){
	        				privateIP += node+",";
	        			}
	        		}
	        		// An empty array still sets slot 0, but to the empty string rather than null.
	        		questString[0] = privateIP;
	        	}
	        	
	        	
	    		//DNS List
	    		JSONArray dnsList = JSONObjectData.getJSONArray("dns_list");
	    		if(dnsList!=null){
	    			for(int k=0;k<dnsList.length();k++){
	    				
	    				node = dnsList.getString(k);
	    				if(node!=null && !node.equals("null")){
	    					// Lowercasing makes the suffix match case-insensitive.
	    					if(node.toLowerCase().contains(".myqnapcloud.com")){
	    						questString[1] = node;
	    					}else{
	    						questString[2] = node;
	    					}
	    				}
	    			}
	    		}

	        	
	        }
		} catch (Exception e) {
			// Errors are only printed, so callers cannot tell a failed lookup from a server that
			// reported nothing.
			e.printStackTrace();
		}
		
		

	 	return questString;
	}
	
	/**
	 * Queries a different endpoint and splits its comma-separated "local_ip_list" value into a
	 * list. On any failure or missing key it returns an empty list.
	 */
	public static ArrayList<String> getLocalIpList(Session session) {
		String destUrl;
		String xmlString = "";
		ArrayList<String> ipList = new ArrayList<String>();

		try {
			destUrl = session.getSSL() + session.getServerHost() + session.getPort()+ "/cgi-bin/filemanager/utilRequest.cgi?func=get_domain_ip_list&sid=" +session.getSid();

	        xmlString = getRequest(destUrl, session);
	        if (!xmlString.equals(""))
	        {
	        	JSONObject JSONObjectData = new JSONObject(xmlString);
	        	
	    		// A missing key throws into the outer catch, leaving ipList empty.
	    		String strIpList = JSONObjectData.getString("local_ip_list");
		        if (strIpList != null) {
		        	String strIp[] = strIpList.split(",");
		        	if (strIp != null && strIp.length > 0) {
		        		String tmp;
		        		for (int i = 0; i < strIp.length; i++) {
		        			tmp = strIp[i];
		        			if (tmp != null){
		        				ipList.add(tmp);
		        			}
		        		}
		        	}
		        }
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}

	 	return ipList;
	}
	
	/**
	 * Sends a GET request and returns the body with a newline after each line, or "" on any
	 * exception. HttpURLConnection.getInputStream throws for HTTP status 400 and above, so error
	 * replies also yield "".
	 */
	public static String getRequest(String destUrl, Session session){
		StringBuilder stringBuilder = null;
		try {
			BufferedReader responseBuffer = null;
			String temp;
			if (session.getSSL().equals(SSLON)){
				HttpsURLConnection sslconnection;
				
				URL url = new URL (destUrl);
			    sslconnection = (HttpsURLConnection) url.openConnection ();
			    
			    // With a Server attached, its ID and certificate flag go to
			    // CommonResource.setConnectionInfo; otherwise setConnectionPass is used. Both run
			    // before connect() so their settings apply to this request.
			    if (session.getServer() != null) {
			    	CommonResource.setConnectionInfo(sslconnection,session.getServer().getID(),session.getServer().isSslCertificatePass(),null);
			    }else{
			    	CommonResource.setConnectionPass(sslconnection,null);
			    }
			    sslconnection.setUseCaches(false);
			    sslconnection.setDoOutput(false);
			    sslconnection.setDoInput(true);	
			    sslconnection.setRequestMethod("GET");	
			    // Timeouts are in milliseconds: 30 seconds to connect and 60 seconds to read.
			    sslconnection.setConnectTimeout(30000);
			    sslconnection.setReadTimeout(60000);
	    		sslconnection.connect();
		        
				responseBuffer=new BufferedReader(new InputStreamReader(
						sslconnection.getInputStream()));
			
			}else{
				HttpURLConnection connection ;
				
				URL url = new URL (destUrl);
				connection = (HttpURLConnection) url.openConnection();
				
				connection.setUseCaches(false);
				connection.setDoOutput(false);
				connection.setDoInput(true);				
				connection.setRequestMethod("GET");	
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(60000);
				connection.connect();
				
				responseBuffer=new BufferedReader(new InputStreamReader(
						connection.getInputStream()));
			}

			// The builder is created only after the stream opens, so a failure while opening
			// returns "". A failure during reading still returns the lines read so far, because
			// stringBuilder is already non-null.
			stringBuilder = new StringBuilder();

			try {
				while ((temp = responseBuffer.readLine()) != null) {
					// readLine strips "\r\n" and "\n" alike, so every line ends in a single "\n",
					// including the last.
					stringBuilder.append(temp + "\n");
				}
			} finally {
				// Closes the reader even when reading throws, before the exception reaches the
				// outer catch.
				responseBuffer.close();
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		// Callers treat "" as failure, so a successful empty body looks the same as an error.
		return stringBuilder != null ? stringBuilder.toString() : "";
	}
	
	/**
	 * Same flow as the two-argument version, but with caller-chosen timeouts in milliseconds and
	 * without the CommonResource configuration on the HTTPS connection.
	 */
	public static String getRequest(String destUrl, Session session, int connectTimeout, int readTimeout) {
		StringBuilder stringBuilder = null;
		try {
			BufferedReader responseBuffer = null;
			String temp;
			
			if (session.getSSL().equals(SSLON)){
				HttpsURLConnection sslconnection;
				
				URL url = new URL (destUrl);
			    sslconnection = (HttpsURLConnection) url.openConnection ();
			    sslconnection.setUseCaches(false);
			    sslconnection.setDoOutput(false);
			    sslconnection.setDoInput(true);	
			    sslconnection.setRequestMethod("GET");	
			    // A timeout of 0 means wait indefinitely, and a negative value throws
			    // IllegalArgumentException, which the catch turns into "".
			    sslconnection.setConnectTimeout(connectTimeout);
			    sslconnection.setReadTimeout(readTimeout);
	    		sslconnection.connect();
		        
				responseBuffer=new BufferedReader(new InputStreamReader(
						sslconnection.getInputStream()));
			
			}else{
				HttpURLConnection connection ;
				
				URL url = new URL (destUrl);
				connection = (HttpURLConnection) url.openConnection();
				
				connection.setUseCaches(false);
				connection.setDoOutput(false);
				connection.setDoInput(true);				
				connection.setRequestMethod("GET");	
				connection.setConnectTimeout(connectTimeout);
				connection.setReadTimeout(readTimeout);
				connection.connect();
				
				responseBuffer=new BufferedReader(new InputStreamReader(
						connection.getInputStream()));
			}

			stringBuilder = new StringBuilder();

			try {
				while ((temp = responseBuffer.readLine()) != null) {
					stringBuilder.append(temp + "\n");
				}
			} finally {
				responseBuffer.close();
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return stringBuilder != null ? stringBuilder.toString() : "";
	}
}
