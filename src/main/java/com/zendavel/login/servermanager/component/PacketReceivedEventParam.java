package com.zendavel.login.servermanager.component;

/**
 * One finder reply: the sender's address and the raw packet (read it with Protocols).
 */
public class PacketReceivedEventParam {
	private String mLocalAddress = "";
	private byte[] mByteArrayData = null;

	public PacketReceivedEventParam() {
	}

	public String getLocalAddress() {
		return mLocalAddress;
	}

	public void setLocalAddress(String localAddress) {
		mLocalAddress = localAddress;
	}

	public byte[] getByteArrayData() {
		return mByteArrayData;
	}

	public void setByteArrayData(byte[] data) {
		mByteArrayData = data;
	}
}
