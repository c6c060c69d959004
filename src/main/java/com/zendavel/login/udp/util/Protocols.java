package com.zendavel.login.udp.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads a LAN finder reply: a FinderCmdHeader, then tags, each [1-byte id][1-byte length][data]
 * (the DataTag layout). Tags used: 1 server name (text, may be zero-padded), 3 a MAC address (6
 * bytes, once per network card), 0x20 configured flag, 0x35 admin web port; numbers are
 * little-endian, 1 to 4 bytes long.
 */
public class Protocols {
	public static final int TAG_MAC_ADDRESS = 3;

	/**
	 * The tag with this id, or null. The tag area is bounded by the header's data length and by
	 * len, whichever ends first.
	 */
	private static DataTag findTag(byte[] pkt, int len, int tagId, int from) {
		int end = tagAreaEnd(pkt, len);
		int off = from;
		while (off + 2 <= end) {
			int tagLen = pkt[off + 1] & 0xFF;
			if (off + 2 + tagLen > end)
				break;
			if ((pkt[off] & 0xFF) == tagId)
				return new DataTag(Arrays.copyOfRange(pkt, off, off + 2 + tagLen));
			off += 2 + tagLen;
		}
		return null;
	}

	private static int tagAreaEnd(byte[] pkt, int len) {
		len = Math.min(len, pkt.length);
		if (len < FinderCmdHeader.HEADER_LENGTH)
			return 0;
		long dataLength = 0;
		for (int i = 0; i < 4; i++)
			dataLength |= (long) (pkt[FinderCmdHeader.DATA_LENGTH_OFFSET + i] & 0xFF) << (8 * i);
		return (int) Math.min(len, FinderCmdHeader.HEADER_LENGTH + dataLength);
	}

	/**
	 * Copies the data of the first tag tagId into out (at most outLen bytes) and returns the
	 * number of bytes copied, or -1 when there is no such tag.
	 */
	public static int getTagData(byte[] pkt, int len, int tagId, byte[] out, int outLen) {
		DataTag tag = findTag(pkt, len, tagId, FinderCmdHeader.HEADER_LENGTH);
		if (tag == null)
			return -1;
		int count = Math.min(Math.min(tag.getLen() & 0xFF, tag.getTagData().length), Math.min(outLen, out.length));
		System.arraycopy(tag.getTagData(), 0, out, 0, count);
		return count;
	}

	/**
	 * The little-endian number in the first tag tagId, or -1 when there is no such tag.
	 */
	public static int getTagDataInt(byte[] pkt, int len, int tagId) {
		DataTag tag = findTag(pkt, len, tagId, FinderCmdHeader.HEADER_LENGTH);
		if (tag == null)
			return -1;
		int count = Math.min(tag.getLen() & 0xFF, 4);
		int value = 0;
		for (int i = 0; i < count; i++)
			value |= (tag.getTagData()[i] & 0xFF) << (8 * i);
		return value;
	}

	/**
	 * The header's MAC address as "00:08:9B:12:34:56".
	 */
	public static String getCmdHeaderMacAddress(byte[] pkt) {
		StringBuilder mac = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			if (i > 0)
				mac.append(':');
			mac.append(String.format("%02X", pkt[FinderCmdHeader.MAC_OFFSET + i] & 0xFF));
		}
		return mac.toString();
	}

	/**
	 * Every MAC address tag of the reply, 6 bytes each, in packet order.
	 */
	public static ArrayList<byte[]> getMacAddressListInBytes(byte[] pkt) {
		ArrayList<byte[]> list = new ArrayList<byte[]>();
		int end = tagAreaEnd(pkt, pkt.length);
		int off = FinderCmdHeader.HEADER_LENGTH;
		while (off + 2 <= end) {
			int tagLen = pkt[off + 1] & 0xFF;
			if (off + 2 + tagLen > end)
				break;
			if ((pkt[off] & 0xFF) == TAG_MAC_ADDRESS && tagLen >= 6)
				list.add(Arrays.copyOfRange(pkt, off + 2, off + 8));
			off += 2 + tagLen;
		}
		return list;
	}
}
