/*
 * Encodes and decodes the fixed-size header that precedes every message body: start token, client
 * type, message type, message ID, body length and two user IDs, each in a fixed-width slot.
 * maxUserIDLength and messageHeaderLength are static, so SetMaxLengthOfUserID changes the layout
 * for every Header in the process, in both serialize and deserialize. serialize checks both IDs
 * against the limit before writing; equals and hashCode cover all seven instance fields.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.Consts;
import com.mivetec.es.communicate.utils.SerializeUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;

public class Header
{
	static int maxUserIDLength = 11;
	/**
	 * Each ID slot takes maxUserIDLength + 1 bytes, so with the default of 11 the header is
	 * 1+1+2+4+4+12+12 = 36 bytes.
	 */
	static int messageHeaderLength = 1 + 1 + 2 + 4 + 4 + (maxUserIDLength + 1) + (maxUserIDLength + 1);
	private byte startToken = (byte) -1;
	private byte clientType = Consts.ClientType.ANDROID.getType();
	private short messageType;
	private int messageID;
	private int messageBodyLen;
	private String userID;
	private String destUserID;

	public static void SetMaxLengthOfUserID(byte maxLen) throws Exception
	{
		if (maxLen <= 0)
		{
			throw new Exception("maxLen must be greater than 0 !");
		}
		if (maxLen > 255)
		{
			throw new Exception("maxLen must be less than 255 !");
		}

		// The raw size is rounded up to a multiple of 4 and the padding goes back to the ID slots:
		// maxLen 10 gives 34, rounded to 36, so maxUserIDLength becomes (36 - 14) / 2 = 11 rather
		// than 10.
		int temp = 1 + 1 + 2 + 4 + 4 + (maxLen + 1) + (maxLen + 1);
		int temp2 = (temp / 4) * 4;

		if (temp % 4 > 0)
			temp2 += 4;

		messageHeaderLength = temp2;
		temp2 = messageHeaderLength - (1 + 1 + 2 + 4 + 4 + 1 + 1);
		maxUserIDLength = temp2 / 2;
	}

	public static int getMessageHeaderLength()
	{
		return messageHeaderLength;
	}

	public void deserialize(ChannelBuffer buffer) throws UnsupportedEncodingException
	{
		this.startToken = buffer.readByte();
		this.clientType = buffer.readByte();
		this.messageType = buffer.readShort();
		this.messageID = buffer.readInt();
		this.messageBodyLen = buffer.readInt();
		// Both IDs are read with the current static limit, so bytes written with a different slot
		// width would be read misaligned.
		this.userID = SerializeUtils.readStrByteLenFixLen(buffer, (byte) maxUserIDLength);
		this.destUserID = SerializeUtils.readStrByteLenFixLen(buffer, (byte) maxUserIDLength);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		Header other = (Header) obj;
		if (clientType != other.clientType)
		{
			return false;
		}
		if (destUserID == null)
		{
			if (other.destUserID != null)
			{
				return false;
			}
		}
		else if (!destUserID.equals(other.destUserID))
		{
			return false;
		}
		if (messageBodyLen != other.messageBodyLen)
		{
			return false;
		}
		if (messageID != other.messageID)
		{
			return false;
		}
		if (messageType != other.messageType)
		{
			return false;
		}
		if (startToken != other.startToken)
		{
			return false;
		}
		if (userID == null)
		{
			if (other.userID != null)
			{
				return false;
			}
		}
		else if (!userID.equals(other.userID))
		{
			return false;
		}
		return true;
	}

	public byte getClientType()
	{
		return clientType;
	}

	public String getDestUserID()
	{
		return destUserID;
	}

	public int getMessageBodyLen()
	{
		return messageBodyLen;
	}

	public int getMessageID()
	{
		return messageID;
	}

	public short getMessageType()
	{
		return messageType;
	}

	public byte getStartToken()
	{
		return startToken;
	}

	public String getUserID()
	{
		return userID;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + clientType;
		result = prime * result + ((destUserID == null) ? 0 : destUserID.hashCode());
		result = prime * result + messageBodyLen;
		result = prime * result + messageID;
		result = prime * result + messageType;
		result = prime * result + startToken;
		result = prime * result + ((userID == null) ? 0 : userID.hashCode());
		return result;
	}

	public ChannelBuffer serialize() throws UnsupportedEncodingException
	{
		try
		{
			// The limit is checked against the String's char count; a failure surfaces as the
			// checked Exception created here, passed through unchanged by rethrowUnchecked.
			if (this.userID.length() > maxUserIDLength)
				throw new Exception("Length of UserID " + this.userID + " exceed limited !");
			if (this.destUserID.length() > maxUserIDLength)
				throw new Exception("Length of destUserID " + this.destUserID + " exceed limited !");

			// Little-endian, like the message bodies that get appended after this buffer.
			ChannelBuffer buffer = new DynamicChannelBuffer(ByteOrder.LITTLE_ENDIAN, messageHeaderLength);
			buffer.writeByte(this.startToken);
			buffer.writeByte(this.clientType);
			buffer.writeShort(this.messageType);
			buffer.writeInt(this.messageID);
			buffer.writeInt(this.messageBodyLen);
			// Each ID goes into a zero-filled slot sized by maxUserIDLength, the same width
			// deserialize reads back.
			SerializeUtils.writeDataWithByteLenFillZeo(buffer, this.userID.getBytes("utf-8"), maxUserIDLength);
			SerializeUtils.writeDataWithByteLenFillZeo(buffer, this.destUserID.getBytes("utf-8"), maxUserIDLength);
			return buffer;
		}
		catch (Exception e)
		{
			throw rethrowUnchecked(e);
		}
	}

	public void setClientType(byte clientType)
	{
		this.clientType = clientType;
	}

	public void setDestUserID(String destUserID)
	{
		this.destUserID = destUserID;
	}

	public void setMessageBodyLen(int messageBodyLen)
	{
		this.messageBodyLen = messageBodyLen;
	}

	public void setMessageID(int messageID)
	{
		this.messageID = messageID;
	}

	public void setMessageType(short messageType)
	{
		this.messageType = messageType;
	}

	public void setStartToken(byte startToken)
	{
		this.startToken = startToken;
	}

	public void setUserID(String userID)
	{
		this.userID = userID;
	}

	// Rethrows the given exception unchanged without declaring checked exceptions.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
