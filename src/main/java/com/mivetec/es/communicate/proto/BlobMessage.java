/*
 * Carries one fragment of a larger binary payload, identified by blobID and fragmentIndex, with
 * isLast marking the final piece. The full constructor fills a Header for an outgoing BLOB
 * message. serialize writes a little-endian body, stores its length in the header and returns the
 * header bytes followed by the body. deserialize reads the body fields back in the same order and
 * leaves the header to be set separately.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.Consts;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;

/**
 * 大数据消息
 */
public class BlobMessage implements ReqRecord, RespRecord
{
	/**
	 * Value read from the wire; it does not count its own 4 bytes, whereas the header's
	 * messageBodyLen does.
	 */
	private int bodyLen;
	private int blobID;
	private byte[] fragment;
	private int fragmentIndex;
	private int informationType;
	private byte isLast;
	private Header header;

	public BlobMessage()
	{
	}

	public BlobMessage(int messageID, String userID, String destUserID, int informationType, int blobID, byte[] fragment, int fragmentIndex, boolean isLast)
	{
		header = new Header();
		header.setClientType(Consts.ClientType.ANDROID.getType());
		header.setStartToken((byte) -1);
		header.setUserID(userID);
		header.setDestUserID(destUserID);
		header.setMessageID(messageID);
		header.setMessageType(Consts.MessageType.BLOB.getType());

		this.blobID = blobID;
		this.fragment = fragment;
		this.fragmentIndex = fragmentIndex;
		this.informationType = informationType;
		// Kept as a byte, 1 for the last fragment and 0 otherwise, to match the single byte
		// written on the wire.
		this.isLast = isLast ? (byte) 1 : (byte) 0;
	}

	public void deserialize(ChannelBuffer buffer)
	{
		// Field order must mirror serialize: length, blobID, length-prefixed fragment,
		// fragmentIndex, informationType, isLast.
		this.bodyLen = buffer.readInt();
		this.blobID = buffer.readInt();
		this.fragment = readIntLenBytes(buffer);
		this.fragmentIndex = buffer.readInt();
		this.informationType = buffer.readInt();
		this.isLast = buffer.readByte();
	}

	public int getBlobID()
	{
		return blobID;
	}

	public int getBodyLen()
	{
		return bodyLen;
	}

	public byte[] getFragment()
	{
		return fragment;
	}

	public int getFragmentIndex()
	{
		return fragmentIndex;
	}

	public Header getHeader()
	{
		return header;
	}

	public int getInformationType()
	{
		return informationType;
	}

	public byte getIsLast()
	{
		return isLast;
	}

	public ChannelBuffer serialize() throws UnsupportedEncodingException
	{
		ChannelBuffer buffer = new DynamicChannelBuffer(ByteOrder.LITTLE_ENDIAN, 128);
		// Counts blobID, fragment length prefix, fragment bytes, fragmentIndex, informationType
		// and isLast; a 100-byte fragment gives 4+4+100+4+4+1 = 117, and the header gets 121 so
		// that the leading length int is covered.
		int bodyLen = 4 + 4 + this.fragment.length + 4 + 4 + 1;

		buffer.writeInt(bodyLen);
		buffer.writeInt(this.blobID);
		buffer.writeInt(this.fragment.length);
		buffer.writeBytes(this.fragment);
		buffer.writeInt(this.fragmentIndex);
		buffer.writeInt(this.informationType);
		buffer.writeByte(this.isLast);

		this.header.setMessageBodyLen(bodyLen + 4);
		ChannelBuffer headerBuffer = this.header.serialize();

		// Appends the body's readable bytes after the header, so the returned buffer holds the
		// whole frame.
		headerBuffer.writeBytes(buffer);

		return headerBuffer;
	}

	public void setBlobID(int blobID)
	{
		this.blobID = blobID;
	}

	public void setBodyLen(int bodyLen)
	{
		this.bodyLen = bodyLen;
	}

	public void setFragment(byte[] fragment)
	{
		this.fragment = fragment;
	}

	public void setFragmentIndex(int fragmentIndex)
	{
		this.fragmentIndex = fragmentIndex;
	}

	public void setHeader(Header header)
	{
		this.header = header;
	}

	public void setInformationType(int informationType)
	{
		this.informationType = informationType;
	}

	public void setIsLast(byte isLast)
	{
		this.isLast = isLast;
	}

	private static byte[] readIntLenBytes(ChannelBuffer buffer)
	{
		int len = buffer.readInt();
		// Rejects a negative length or one larger than the bytes left, so a corrupt prefix ends in
		// IndexOutOfBoundsException instead of a huge allocation or a read past the data.
		if (len < 0 || len > buffer.readableBytes())
		{
			throw new IndexOutOfBoundsException("Invalid data length: " + len);
		}
		byte[] data = new byte[len];
		buffer.readBytes(data);
		return data;
	}
}
