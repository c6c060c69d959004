// Stand-in for the cloud name service client (cloud name -> LAN/WAN addresses, ports, tunnel id).
// The service can't be reached from this build: every lookup finds nothing, so a login uses the typed or found address.
package com.zendavel.common.connectivity;

import java.util.HashMap;

public class VlinkController {

	private String mVlinkId = "";
	private String mDeviceId = "";
	private String mWanIp = "";
	private HashMap<String, String> mLanIPs = new HashMap<String, String>();

	public VlinkController() {
	}

	public boolean fetchVlinkInfo(String cloudName) {
		return false;
	}

	public boolean fetchDeviceId(String cloudName) {
		return false;
	}

	public boolean fetchServicePorts(String deviceId) {
		return false;
	}

	public String getVlinkId() {
		return mVlinkId;
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	public String getWanIp() {
		return mWanIp;
	}

	public HashMap<String, String> getLanIPs() {
		return mLanIPs;
	}

	public int getHttpInternalServicePort() {
		return -1;
	}

	public int getHttpsInternalServicePort() {
		return -1;
	}

	public int getHttpExternalServicePort() {
		return -1;
	}

	public int getHttpsExternalServicePort() {
		return -1;
	}
}
