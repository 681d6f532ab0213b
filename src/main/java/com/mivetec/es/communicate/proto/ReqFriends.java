/*
 * Builds a friends request whose body is a one-byte flag followed by length-prefixed UTF-8
 * content. Both constructors fill the same header fields: the first sets content and leaves flag
 * at 0, and the second sets flag to 1 or 0. serialize writes the body into its own little-endian
 * buffer, stores the body size in the header, and then appends the body after the serialized
 * header.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.Consts;
import com.mivetec.es.communicate.utils.SerializeUtils;
import com.mivetec.es.communicate.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;

public class ReqFriends implements ReqRecord
{
  private Header header = new Header();
  private String content;
  private byte flag;

  public ReqFriends(int messageID, String userID, String destID)
  {
    this.header.setClientType(Consts.ClientType.ANDROID.getType());
    this.header.setStartToken((byte) -1);
    this.header.setUserID(userID);
    this.header.setDestUserID("_0");
    this.header.setMessageID(messageID);
    this.header.setMessageType(Consts.MessageType.REQ_OR_RESP_FRIENDS.getType());
    this.content = destID;
  }

  /**
   * content is never assigned here, so flag is the only body value this constructor supplies.
   */
  public ReqFriends(int messageID, String userID, boolean flag) {
    this.header.setClientType(Consts.ClientType.ANDROID.getType());
    this.header.setStartToken((byte) -1);
    this.header.setUserID(userID);
    this.header.setDestUserID("_0");
    this.header.setMessageID(messageID);
    this.header.setMessageType(Consts.MessageType.REQ_OR_RESP_FRIENDS.getType());
    if (flag)
      this.flag = 1;
    else
      this.flag = 0;
  }

  public Header getHeader()
  {
    return this.header;
  }

  public ChannelBuffer serialize()
    throws UnsupportedEncodingException
  {
    ChannelBuffer buff = new DynamicChannelBuffer(ByteOrder.LITTLE_ENDIAN, 128);
    byte[] desUserIDBytes = new byte[0];
    if (StringUtils.isNotBlank(this.content))desUserIDBytes = this.content.getBytes("utf-8");
    // Counts the flag byte, the 4-byte length before the content, and the content bytes. For
    // content "u1" that gives 4 + (1 + 2) = 7, and the header then records 4 + 7 = 11, which
    // includes the bodyLen int itself.
    int bodyLen = 4 + (1 + desUserIDBytes.length);
    buff.writeInt(bodyLen);
    buff.writeByte(this.flag);
    SerializeUtils.writeDataWithIntLen(buff, desUserIDBytes);
    // This must run before header.serialize() so that the header bytes carry the body length.
    this.header.setMessageBodyLen(4 + bodyLen);
    ChannelBuffer headerBuffer = this.header.serialize();
    headerBuffer.writeBytes(buff);
    return headerBuffer;
  }

  public void setHeader(Header header)
  {
    this.header = header;
  }
}
