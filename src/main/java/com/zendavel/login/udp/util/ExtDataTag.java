/*
 * Parses an extended tag whose id is a four-byte integer at offsets 0 to 3, with a one-byte length
 * at offset 4 and up to 123 data bytes copied from offset 5.
 */
package com.zendavel.login.udp.util;

public class ExtDataTag {
	public int tagId;
	public byte len;
	public byte[] tagData ;
	
	public ExtDataTag(byte [] b)
	{	
		tagData = new byte[123];
		dataTagParse(b);
	}
	
	// Reads a little-endian 32-bit integer starting at offset
	private static int byteArrayToInt(byte[] b, int offset) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			int shift = i * 8;
			// Masking keeps each byte unsigned before the shift, so bytes 0x01 0x02 0x00 0x00 give
			// 1 + (2 << 8) = 513.
			value += (b[i + offset] & 0x000000FF) << shift;
		}
		return value;
	}
	
	private boolean dataTagParse(byte b[])
	{	
		if (b == null || b.length < 5)
			return false;
		this.tagId = byteArrayToInt(b, 0);
		this.len=b[4];
		// A shorter input leaves the rest of the buffer zero; an input under 5 bytes leaves id,
		// length and data at their defaults.
		int count = Math.min(tagData.length, b.length - 5);
		System.arraycopy(b, 5, this.tagData, 0, count);
		return true;
	}
	
	public int getLen()
	{
		return len & 0xFF;
	}
	
	public int getTag()
	{
		return this.tagId;
	}
	public byte[] getTagData()
	{
		return this.tagData;
	}
}
