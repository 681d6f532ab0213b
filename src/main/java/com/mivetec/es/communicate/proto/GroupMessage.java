/*
 * Carries a payload broadcast to a group: the Header's destination is the group ID and its type is
 * a request-or-notify broadcast. After a body length, the body holds an action code for a busy
 * channel, length-prefixed content, the group ID as UTF-8 with its own length prefix, and
 * informationType. serialize writes these little-endian and puts the header in front; deserialize
 * reads them in the same order and turns the action code back into its enum.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.Consts;
import com.mivetec.es.communicate.utils.SerializeUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;

public class GroupMessage implements ReqRecord, RespRecord
{
	private int bodyLen;
	private int informationType;
	private String groupID;
	private byte[] content;
	private Header header;
	private Consts.ActionTypeOnChannelIsBusy action;

	public GroupMessage()
	{

	}

	public GroupMessage(int messageID, String userID, Consts.ActionTypeOnChannelIsBusy action, byte[] content, String groupID, int informationType)
	{
		header = new Header();
		header.setClientType(Consts.ClientType.ANDROID.getType());
		header.setStartToken((byte) -1);
		header.setUserID(userID);
		header.setDestUserID(groupID);
		header.setMessageID(messageID);
		header.setMessageType(Consts.MessageType.REQ_OR_NOTIFY_BROADCAST.getType());

		this.action = action;
		this.content = content;
		this.groupID = groupID;
		this.informationType = informationType;
	}

	public void deserialize(ChannelBuffer buffer) throws UnsupportedEncodingException
	{
		this.bodyLen = buffer.readInt();
		// The int read here goes through getActionTypeByCode, the reverse of the action.getValue()
		// that serialize writes.
		this.action = Consts.ActionTypeOnChannelIsBusy.getActionTypeByCode(buffer.readInt());
		this.content = readIntLenBytes(buffer);
		this.groupID = SerializeUtils.readStrIntLen(buffer);
		this.informationType = buffer.readInt();
	}

	public Consts.ActionTypeOnChannelIsBusy getAction()
	{
		return action;
	}

	public int getBodyLen()
	{
		return bodyLen;
	}

	public byte[] getContent()
	{
		return content;
	}

	public String getGroupID()
	{
		return groupID;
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

		byte[] groupIDByte = this.groupID.getBytes("utf-8");

		// Terms are content prefix, content, group ID prefix, group ID bytes, informationType and
		// action; 20 bytes of content and group ID "g1" give 4+20+4+2+4+4 = 38, with 42 in the
		// header for the leading length int. The group ID is measured in UTF-8 bytes, not
		// characters.
		int bodyLen = 4 + this.content.length + 4 + groupIDByte.length + 4 + 4;

		buffer.writeInt(bodyLen);
		// Action is written before content, the same position deserialize reads it from.
		buffer.writeInt(this.action.getValue());
		SerializeUtils.writeDataWithIntLen(buffer, this.content);
		SerializeUtils.writeDataWithIntLen(buffer, groupIDByte);
		buffer.writeInt(this.informationType);

		this.header.setMessageBodyLen(bodyLen + 4);
		ChannelBuffer headerBuffer = this.header.serialize();

		headerBuffer.writeBytes(buffer);

		return headerBuffer;
	}

	public void setAction(Consts.ActionTypeOnChannelIsBusy action)
	{
		this.action = action;
	}

	public void setBodyLen(int bodyLen)
	{
		this.bodyLen = bodyLen;
	}

	public void setContent(byte[] content)
	{
		this.content = content;
	}

	public void setGroupID(String groupID)
	{
		this.groupID = groupID;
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
