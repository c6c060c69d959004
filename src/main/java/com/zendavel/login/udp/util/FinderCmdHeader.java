package com.zendavel.login.udp.util;

/**
 * Header of a LAN finder packet (UDP port 8097), little-endian, HEADER_LENGTH bytes:
 * <pre>
 *  0..7   preamble: "ZDFIND" plus two direction bytes, "Cl" from the app, "Se" from a NAS
 *  8..9   cmd, 1 = who is there
 * 10..11  reserved
 * 12..17  MAC address of the sender (zero from the app)
 * 18..19  reserved
 * 20..23  length of the tag area that follows
 * </pre>
 * The tag area (see Protocols) follows the header in a reply; a request has none.
 */
public class FinderCmdHeader {
	public static final int HEADER_LENGTH = 24;
	public static final int MAC_OFFSET = 12;
	public static final int DATA_LENGTH_OFFSET = 20;

	public byte[] preamble = new byte[] { 'Z', 'D', 'F', 'I', 'N', 'D', 0, 0 };
	public short cmd = 0;
	public byte[] mac = new byte[6];
	public int dataLength = 0;

	public FinderCmdHeader() {
	}

	public byte[] ObjectToByte() {
		byte[] out = new byte[HEADER_LENGTH];
		System.arraycopy(preamble, 0, out, 0, 8);
		out[8] = (byte) (cmd & 0xFF);
		out[9] = (byte) ((cmd >> 8) & 0xFF);
		System.arraycopy(mac, 0, out, MAC_OFFSET, 6);
		for (int i = 0; i < 4; i++)
			out[DATA_LENGTH_OFFSET + i] = (byte) ((dataLength >> (8 * i)) & 0xFF);
		return out;
	}

	public int getLength() {
		return HEADER_LENGTH;
	}
}
