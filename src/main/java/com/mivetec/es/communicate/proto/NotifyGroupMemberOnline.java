/*
 * Decodes an incoming online notification whose body carries one member ID. deserialize reads the
 * int body length and then the ID string, strictly in that order. The header is not touched here
 * and must be supplied through setHeader.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.utils.SerializeUtils;

import java.io.UnsupportedEncodingException;

import org.jboss.netty.buffer.ChannelBuffer;

public class NotifyGroupMemberOnline implements RespRecord
{
	private Header header;
	private int bodyLen;
	private String memberID;

	/**
	 * The string's position depends on the 4-byte length read just before it, so the two reads
	 * cannot be reordered.
	 */
	public void deserialize(ChannelBuffer buff) throws UnsupportedEncodingException
	{
		this.bodyLen = buff.readInt();
		this.memberID = SerializeUtils.readStrIntLen(buff);
	}

	public int getBodyLen()
	{
		return this.bodyLen;
	}

	public Header getHeader()
	{
		return this.header;
	}

	public String getMemberID()
	{
		return this.memberID;
	}

	public void setBodyLen(int paramInt)
	{
		this.bodyLen = paramInt;
	}

	public void setHeader(Header paramHeader)
	{
		this.header = paramHeader;
	}

	public void setMemberID(String paramString)
	{
		this.memberID = paramString;
	}
}
