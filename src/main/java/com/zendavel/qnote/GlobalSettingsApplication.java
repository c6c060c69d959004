/*
 * Keeps process-wide session state as plain fields on the Application object for other components
 * to set and read: credentials, server address and ports, the SSL choice, session id, widget ids
 * and upload exclusions. getHost builds the base URL by first recomputing the protocol from
 * useSSL, then joining it with nasUrl, webServerPort and the fixed path. onCreate sets up the
 * Google Analytics instance and tracker, which are kept in static fields for the static getters,
 * and registers a server controller in a shared holder. attachBaseContext installs MultiDex, and
 * Android calls it before onCreate.
 */
package com.zendavel.qnote;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.Tracker;
import com.zendavel.qnote.api.model.User;

import java.util.ArrayList;

public class GlobalSettingsApplication extends Application {
	private String userName = null;
	private String passwd = null;
	private String nasUrl = null;
	private String NasName = null;
	private String portNum = null;
	private String useSSL = null;
	/**
	 * Scheme prefix used by getHost; each setHttpStr call replaces it with httpsStr or httpStr.
	 */
	private String httpProtocol = "http://";
	private String httpsStr = "https://";
	private String httpStr = "http://";
	private String qnote = "/qnote/";
	private String vlinkId = null;
	private User mUser = null;
	private String rememberPwd = null;
	/**
	 * Fixed default device id until setDeviceId replaces it.
	 */
	private String mDeviceId = "deviceID001";
	/**
	 * Starts at -1 until setSettingID is called.
	 */
	private int settingID = -1;
	private String nasIP = null;
	private String webServerPort = null;
	private String nasSid = null;
	private boolean isTrialVersion = false;
	private String serverId = null;
	private int widgetPageId = -1;
	private int widgetType = -1;
	
	private ArrayList<Integer> donotUploadAttachmentIdList = new ArrayList<Integer>();
	private boolean allupload = false;
	
	public boolean isAllupload() {
		return allupload;
	}

	public void setAllupload(boolean allupload) {
		this.allupload = allupload;
	}

	/**
	 * Returns the held list itself, so changes made through it are seen by every later reader.
	 */
	public ArrayList<Integer> getDonotUploadAttachmentIdList() {
		return donotUploadAttachmentIdList;
	}

	/**
	 * Stores the given reference rather than a copy, so the caller's list becomes the shared one.
	 */
	public void setDonotUploadAttachmentIdList(
			ArrayList<Integer> donotUploadAttachmentIdList) {
		this.donotUploadAttachmentIdList = donotUploadAttachmentIdList;
	}

	public void setDeviceId(String deviceID) {
		mDeviceId = deviceID;
	}

	public void setportNum(String port) {
		portNum = port;
	}

	public void setNasName(String NasNameStr) {
		NasName = NasNameStr;
	}

	public void setUserName(String userNameStr) {
		this.userName = userNameStr;
	}

	public String getUserName() {
		return this.userName;
	}

	public void setPasswd(String password) {
		this.passwd = password;
	}

	public void setUser(User user) {
		this.mUser = user;
	}

	public String getPasswd() {
		return this.passwd;
	}
	
	public void setNasUrl(String url){
		nasUrl = url;
	}
	
	public String getNasUrl(){
		return this.nasUrl;
	}
	
	public String getNasName() {
		return NasName;
	}

	public String getPortNum() {
		return portNum;
	}

	public User getUser_2() {
		return mUser;
	}

	public String getUseSSL() {
		return useSSL;
	}

	public String getHost() {
		setHttpStr();
		return httpProtocol + nasUrl + ":" + webServerPort + qnote;
	}

	public String getDeviceId_2() {
		return mDeviceId;
	}
	
	public void setSettingID(int sID){
		settingID = sID;
	}

	public void setVlikId(String id) {
		this.vlinkId = id;
	}
	public String getVlikId(){
		return this.vlinkId;
	}

	public void setUseSSL(String usessl) {
		useSSL = usessl;
	}
	
	public void setRememberPwd(String remember){
		this.rememberPwd = remember;
	}
	
	public String getRememberPwd(){
		return this.rememberPwd;
	}
	
	public int getSettingID(){
		return this.settingID;
	}
	
	
	public void setNasIP(String ip){
		nasIP = ip;
	}

	/**
	 * Any useSSL other than exactly "1", including null, selects plain http, because equals is
	 * called on the constant and tolerates a null argument.
	 */
	public void setHttpStr() {
		if(useSSL == null) {
		
		}
		
		if (requestON.equals(useSSL)) {
			httpProtocol = httpsStr;
		} else {
			httpProtocol = httpStr;
		}
	}
	
	/**
	 * Unlike setHttpStr, this returns only the scheme with a colon and no slashes, and it leaves
	 * httpProtocol unchanged.
	 */
	public String getHttpProtocol()
	{
		if (!TextUtils.isEmpty(useSSL) && useSSL.equals(requestON))
			return "https:";
		return "http:";
	}
	
	public void setWidgetPageId(int widgetPageId)
	{
		this.widgetPageId = widgetPageId;
	}
	
	public void setWidgetType(int widgetType)
	{
		this.widgetType = widgetType;
	}
	
	public String getNasIP(){
		return nasIP;
	}
	
	public void setWebServerPort(String port) {
		webServerPort = port;
	}
	
	public String getWebServerPort() {
		return webServerPort;
	}
	
	public void setNasSid(String sid) {
		nasSid = sid;
	}
	
	public String getNasSid() {
		return nasSid;
	}
	
	public void setIsTrialVersion(boolean isTrialVersion) {
		this.isTrialVersion = isTrialVersion;
	}
	
	public boolean getIsTrialVersion() {
		return isTrialVersion;
	}
	
	public void setServerId(String serverId) {
		this.serverId = serverId;
	}
	
	public String getServerId() {
		return this.serverId;
	}
	
	/**
	 * Hits are queued locally and dispatched every 30 seconds; dry run is off, so hits are really
	 * sent, and logging is set to INFO.
	 */
	private void initializeGa(){
		Logger.LogLevel GA_LOG_VERBOSITY = Logger.LogLevel.INFO;

		mGa  = GoogleAnalytics.getInstance(this);
		mTracker = mGa.getTracker(GA_PROPERTY_ID);
	    GAServiceManager.getInstance().setLocalDispatchPeriod(30);

		// Set dryRun flag.
		mGa.setDryRun(false);
		

		// Set Logger verbosity.
		mGa.getLogger().setLogLevel(GA_LOG_VERBOSITY);

	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		initializeGa();
		// Runs once per process at startup, after analytics is set up, to put a new
		// ServerController into CommonResource.
		com.zendavel.login.servermanager.CommonResource.setServerController(new com.zendavel.login.controller.ServerController());
	}
	
    /**
     * Static so that getGaTracker and getGaInstance work without the Application instance; both
     * stay null until onCreate runs initializeGa.
     */
    private static Tracker mTracker;
    private static GoogleAnalytics mGa;

    private static final String GA_PROPERTY_ID = "UA-00000000-0";
    /**
     * The useSSL value that turns on https in both setHttpStr and getHttpProtocol.
     */
    private static final String requestON = "1";
    private static final String requestOFF = "0";
    
    public  static Tracker getGaTracker() {
        return mTracker;
    }

    public static GoogleAnalytics getGaInstance() {
        return mGa;
    }
    
 

    public int getWidgetPageId() {
		return widgetPageId;
	}

	public int getWidgetType() {
		return widgetType;
	}

	@Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here so classes in secondary dex files can load before onCreate and the
        // analytics setup run.
        MultiDex.install(this);
    }
}
