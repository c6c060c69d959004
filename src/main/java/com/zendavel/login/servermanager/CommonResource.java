/*
 * Keeps process-wide static state, namely the current ServerController (null until set) and a
 * server ID (empty until set), shared by every caller. It also offers helpers that configure an
 * HTTPS connection through HttpRequestSSLUtil.
 */
package com.zendavel.login.servermanager;

import android.content.Context;

import com.zendavel.login.controller.ServerController;
import com.zendavel.common.debug.DebugLog;
import com.qnapcomm.util.HttpRequestSSLUtil;

import javax.net.ssl.HttpsURLConnection;

public class CommonResource{
	private static ServerController serverController = null;
	private static String serverID = "";
	public static void setServerController( ServerController serverController){
		CommonResource.serverController = serverController;
	}
	public static ServerController getServerController(){
		return CommonResource.serverController;
	}
	
	
	public static void setServerID(String serverID) {
		CommonResource.serverID = serverID;
	}
	public static String getServerID() {
		return CommonResource.serverID;
	}
	
	/**
	 * Builds the helper for the given server ID and allow flag and applies it to the connection.
	 * Any exception is only logged, so the connection is then left unconfigured.
	 */
	public static void setConnectionInfo(HttpsURLConnection connection, String serverId, boolean allow,Context mContext){
		try{
			HttpRequestSSLUtil sslCheck =new HttpRequestSSLUtil(mContext, serverId, allow);
			sslCheck.setConnectionInfo(connection);
		}catch(Exception e){
			DebugLog.log(e);
		}
		
	}
	
	/**
	 * Same as setConnectionInfo, but with an empty server ID, allow set to true, and verifier
	 * state 0 set before the connection is configured.
	 */
	public static void setConnectionPass(HttpsURLConnection sslconnection,Context context){
		try{
			HttpRequestSSLUtil sslCheck=new HttpRequestSSLUtil(context, "", true);
			sslCheck.setVerifierState(0);
			sslCheck.setConnectionInfo(sslconnection);
		}catch(Exception e){
			DebugLog.log(e);
		}
	}
}
