/*
 * Parses a tag laid out as id byte, length byte, then data: up to 128 bytes from offset 2 are
 * copied into a fixed buffer, and the getters widen id and length as unsigned values.
 */
package com.zendavel.login.udp.util;

public class DataTag {
	public byte tagId;
	public byte len;
	public byte[] tagData ;
	
	public DataTag(byte [] b)
	{	
		tagData = new byte[128];
		dataTagParse(b);
	}
	private boolean dataTagParse(byte b[])
	{	
		if (b == null || b.length < 2)
			return false;
		this.tagId=b[0];
		this.len=b[1];
		int count = Math.min(tagData.length, b.length - 2);
		System.arraycopy(b, 2, this.tagData, 0, count);
		return true;
	}
	public int getTag()
	{
		return tagId & 0xFF;
	}
	
	public int getLen()
	{
		return len & 0xFF;
	}
	public byte[] getTagData()
	{
		return this.tagData;
	}
}
