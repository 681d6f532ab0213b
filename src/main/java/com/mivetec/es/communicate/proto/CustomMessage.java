/*
 * Carries an opaque byte payload tagged with informationType, framed as a Header plus a
 * little-endian body. The seven-argument constructor addresses the message to "_0"; the
 * eight-argument one then overwrites that with the given destination. serialize writes body
 * length, length-prefixed content and informationType, then puts the header in front. deserialize
 * reads the same fields back in that order.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.Consts;
import com.mivetec.es.communicate.utils.SerializeUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;

public class CustomMessage implements ReqRecord, RespRecord
{
	private int bodyLen;
	private int informationType;
	private byte[] content;
	private Header header;

	public CustomMessage(int messageID, String userID, int informationType, byte[] content, boolean isSynReq, boolean isAckReq, boolean isAsynNormal)
	{
		header = new Header();
		header.setClientType(Consts.ClientType.ANDROID.getType());
		header.setStartToken((byte) -1);
		header.setUserID(userID);
		header.setDestUserID("_0");
		header.setMessageID(messageID);

		// The flags are checked in order, so isSynReq wins over isAckReq and isAckReq over
		// isAsynNormal; with all three false the message is typed as a synchronous normal message.
		if (isSynReq)
		{
			header.setMessageType(Consts.MessageType.SYN_REQ.getType());
		}
		else if (isAckReq)
		{
			header.setMessageType(Consts.MessageType.ACK_REQ.getType());
		}
		else if (isAsynNormal)
		{
			header.setMessageType(Consts.MessageType.ASYN_NORMAL_MESSAGE.getType());
		}
		else
		{
			header.setMessageType(Consts.MessageType.SYN_NORMAL_MESSAGE.getType());
		}

		this.informationType = informationType;
		this.content = content;
	}

	public CustomMessage()
	{

	}

	public CustomMessage(int messageID, String userID, String destUserID, int informationType, byte[] content, boolean isSynReq, boolean isAckReq,
			boolean isAsynNormal)
	{
		this(messageID, userID, informationType, content, isSynReq, isAckReq, isAsynNormal);
		header.setDestUserID(destUserID);
	}

	public void deserialize(ChannelBuffer buffer)
	{
		this.bodyLen = buffer.readInt();
		// Throws IndexOutOfBoundsException if the content length prefix is negative or exceeds the
		// bytes remaining.
		this.content = readIntLenBytes(buffer);
		this.informationType = buffer.readInt();
	}

	public int getBodyLen()
	{
		return bodyLen;
	}

	public byte[] getContent()
	{
		return content;
	}

	public Header getHeader()
	{
		return header;
	}

	public int getInformationType()
	{
		return informationType;
	}

	public ChannelBuffer serialize() throws UnsupportedEncodingException
	{
		ChannelBuffer buffer = new DynamicChannelBuffer(ByteOrder.LITTLE_ENDIAN, 128);

		byte[] contentByte = this.content;

		// The first 4 is the content's length prefix and the second is informationType; 10 bytes
		// of content give 18, and the header is set to 22 so the leading length int is included.
		int bodyLen = 4 + contentByte.length + 4;
		buffer.writeInt(bodyLen);

		SerializeUtils.writeDataWithIntLen(buffer, contentByte);
		buffer.writeInt(this.informationType);

		this.header.setMessageBodyLen(bodyLen + 4);
		ChannelBuffer headerBuffer = this.header.serialize();

		headerBuffer.writeBytes(buffer);

		return headerBuffer;
	}

	public void setBodyLen(int bodyLen)
	{
		this.bodyLen = bodyLen;
	}

	public void setContent(byte[] content)
	{
		this.content = content;
	}

	public void setHeader(Header header)
	{
		this.header = header;
	}

	public void setInformationType(int informationType)
	{
		this.informationType = informationType;
	}

	private static byte[] readIntLenBytes(ChannelBuffer buffer)
	{
		int len = buffer.readInt();
		if (len < 0 || len > buffer.readableBytes())
		{
			throw new IndexOutOfBoundsException("Invalid data length: " + len);
		}
		byte[] data = new byte[len];
		buffer.readBytes(data);
		return data;
	}
}
