package com.zendavel.login.common.component;

/**
 * One candidate address for a login, with the port to use and where the address came from.
 */
public class IPInfoItem {
	/**
	 * Connect types: where the address came from. 4 is the CloudLink tunnel ("CloudLink"), 5 its
	 * retry ("CloudLinkRetry"), 6 another tunnel. Port types: 1 internal, 2 external, 3 tunnel.
	 */
	public static final int UNKNOWN = 0;
	public static final int LANIP = 1;
	public static final int WANIP = 2;
	public static final int myQNAPcloud = 3;
	public static final int DDNS = 7;

	private String mAddress;
	private String mPort;
	private int mPingTime;
	private int mConnectIPType;
	private int mPorttype;
	private boolean mOneTry;
	private boolean mIsLastConnectInfo = false;

	/**
	 * pingTime -1 means not pinged or no answer. oneTry true means the address is tried even when it
	 * was tried before.
	 */
	public IPInfoItem(String address, String port, int pingTime, int connectIPType, int portType, boolean oneTry) {
		mAddress = address == null ? "" : address;
		mPort = port == null ? "" : port;
		mPingTime = pingTime;
		mConnectIPType = connectIPType;
		mPorttype = portType;
		mOneTry = oneTry;
	}

	public IPInfoItem(IPInfoItem other) {
		mAddress = other.mAddress;
		mPort = other.mPort;
		mPingTime = other.mPingTime;
		mConnectIPType = other.mConnectIPType;
		mPorttype = other.mPorttype;
		mOneTry = other.mOneTry;
		mIsLastConnectInfo = other.mIsLastConnectInfo;
	}

	public String getAddress() { return mAddress; }
	public String getPort() { return mPort; }
	public void setPort(int portType, String port) {
		mPorttype = portType;
		mPort = port == null ? "" : port;
	}
	public int getPorttype() { return mPorttype; }
	public void setPorttype(int portType) { mPorttype = portType; }
	public int getConnectIPType() { return mConnectIPType; }
	public int getPingTime() { return mPingTime; }
	public void setPingTime(int pingTime) { mPingTime = pingTime; }
	public boolean getOneTry() { return mOneTry; }
	/**
	 * True for the address of the last login, which is not recorded as tried.
	 */
	public boolean getIsLastConnectInfo() { return mIsLastConnectInfo; }
	public void setIsLastConnectInfo(boolean isLast) { mIsLastConnectInfo = isLast; }
}
