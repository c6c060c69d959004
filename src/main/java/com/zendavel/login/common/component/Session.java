package com.zendavel.login.common.component;

import com.zendavel.login.vo.Server;

/**
 * A logged-in session to one NAS. getSSL() gives "https://" or "http://" and getPort() gives
 * ":" + port, so that getSSL() + getServerHost() + getPort() + path is a request URL.
 */
public class Session {
	private String mName = "";
	private String mServerHost = "";
	private String mUsername = "";
	private String mPassword = "";
	private String mSid = "";
	private String mPort = "";
	private String mSSL = "http://";
	private String mDeviceIP = "";
	private String mQsyncSid = "";
	private String mFirmwareVersion = "";
	private String mWebDavPort = "";
	private String mVlinkId = "";
	private boolean mAdmin = false;
	private int mLoginMethod = 0;
	private long mVerifiedPeriod = 0;
	private Server mServer = null;

	public Session() {
	}

	public Session(Session other) {
		mName = other.mName;
		mServerHost = other.mServerHost;
		mUsername = other.mUsername;
		mPassword = other.mPassword;
		mSid = other.mSid;
		mPort = other.mPort;
		mSSL = other.mSSL;
		mDeviceIP = other.mDeviceIP;
		mQsyncSid = other.mQsyncSid;
		mFirmwareVersion = other.mFirmwareVersion;
		mWebDavPort = other.mWebDavPort;
		mVlinkId = other.mVlinkId;
		mAdmin = other.mAdmin;
		mLoginMethod = other.mLoginMethod;
		mVerifiedPeriod = other.mVerifiedPeriod;
		mServer = other.mServer;
	}

	/**
	 * port is the bare number and ssl "1" or "0". remember and firmwareVersion come from the
	 * login; firmwareVersion "" means not known.
	 */
	public Session(String name, String host, String username, String password, boolean remember, String sid,
			String port, String ssl, String firmwareVersion, String deviceIP) {
		mName = nullToEmpty(name);
		mServerHost = nullToEmpty(host);
		mUsername = nullToEmpty(username);
		mPassword = nullToEmpty(password);
		mSid = nullToEmpty(sid);
		mPort = nullToEmpty(port).length() > 0 ? ":" + port : "";
		mSSL = "1".equals(ssl) ? "https://" : "http://";
		mFirmwareVersion = nullToEmpty(firmwareVersion);
		mDeviceIP = nullToEmpty(deviceIP);
	}

	private static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	public String getServerHost() { return mServerHost; }
	public String getUsername() { return mUsername; }
	public String getPassword() { return mPassword; }
	public String getSid() { return mSid; }
	public void setSid(String sid) { mSid = nullToEmpty(sid); }
	/**
	 * ":" + port, or "" when there is no port.
	 */
	public String getPort() { return mPort; }
	/**
	 * "https://" or "http://".
	 */
	public String getSSL() { return mSSL; }
	public String getDeviceIP() { return mDeviceIP; }
	public String getQsyncSid() { return mQsyncSid; }
	public void setQsyncSid(String sid) { mQsyncSid = nullToEmpty(sid); }
	public String getFirmwareVersion() { return mFirmwareVersion; }
	/**
	 * The bare web port number.
	 */
	public String getWebDavPort() { return mWebDavPort; }
	public void setWebDavPort(String port) { mWebDavPort = nullToEmpty(port); }
	public void setVlinkId(String id) { mVlinkId = nullToEmpty(id); }
	public boolean isAdmin() { return mAdmin; }
	public void setAdmin(boolean admin) { mAdmin = admin; }
	public void setLoginMethod(int method) { mLoginMethod = method; }
	/**
	 * SystemClock.uptimeMillis() of the last login or verify.
	 */
	public long getVerifiedPeriod() { return mVerifiedPeriod; }
	public void setVerifiedPeriod(long uptimeMillis) { mVerifiedPeriod = uptimeMillis; }
	public Server getServer() { return mServer; }
	public void setServer(Server server) { mServer = server; }
}
