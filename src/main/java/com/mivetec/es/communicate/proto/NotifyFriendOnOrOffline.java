/*
 * Decodes a notice that a friend's connection state changed: after the body length it reads a
 * one-byte connected flag and then the friend's user ID as an int-length-prefixed string, in that
 * order. The header is attached through setHeader and is not read here.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.utils.SerializeUtils;

import java.io.UnsupportedEncodingException;

import org.jboss.netty.buffer.ChannelBuffer;

public class NotifyFriendOnOrOffline implements RespRecord
{
	private Header header;
	private int bodyLen;
	private String friendUserID;
	/**
	 * Raw byte taken from the wire; nothing here interprets its values.
	 */
	private byte connected;

	public void deserialize(ChannelBuffer buffer) throws UnsupportedEncodingException
	{
		this.bodyLen = buffer.readInt();
		this.connected = buffer.readByte();
		this.friendUserID = SerializeUtils.readStrIntLen(buffer);
	}

	public int getBodyLen()
	{
		return bodyLen;
	}

	public byte getConnected()
	{
		return connected;
	}

	public String getFriendUserID()
	{
		return friendUserID;
	}

	public Header getHeader()
	{
		return header;
	}

	public void setBodyLen(int bodyLen)
	{
		this.bodyLen = bodyLen;
	}

	public void setConnected(byte connected)
	{
		this.connected = connected;
	}

	public void setFriendUserID(String friendUserID)
	{
		this.friendUserID = friendUserID;
	}

	public void setHeader(Header header)
	{
		this.header = header;
	}
}
