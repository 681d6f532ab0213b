/*
 * Builds a request asking whether another user is online. The header carries the requesting user
 * ID, while the userID field holds the ID to look up and forms the body as length-prefixed UTF-8
 * bytes. serialize writes that body, stores its size in the header, and then appends the body
 * after the serialized header.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.Consts;
import com.mivetec.es.communicate.utils.SerializeUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;

public class ReqIfUserOnline implements ReqRecord
{
  private Header header = new Header();
  /**
   * This is the ID being queried, not the header's user ID; setUserID changes what the next
   * serialize sends.
   */
  private String userID;

  public ReqIfUserOnline(int messageID, String userID, String userIDToQuery)
  {
    this.header.setClientType(Consts.ClientType.ANDROID.getType());
    this.header.setStartToken((byte) -1);
    this.header.setUserID(userID);
    this.header.setDestUserID("_0");
    this.header.setMessageID(messageID);
    this.header.setMessageType(Consts.MessageType.REQ_OR_RESP_IF_USER_ONLINE.getType());
    this.userID = userIDToQuery;
  }

  public Header getHeader() {
    return this.header;
  }

  public String getUserID()
  {
    return this.userID;
  }

  public ChannelBuffer serialize()
    throws UnsupportedEncodingException
  {
    ChannelBuffer buff = new DynamicChannelBuffer(ByteOrder.LITTLE_ENDIAN, 128);
    byte[] desUserIDBytes = this.userID.getBytes("utf-8");
    // For "bob" (3 bytes), bodyLen is 4 + 3 = 7 and the header records 4 + 7 = 11.
    int bodyLen = 4 + desUserIDBytes.length;
    buff.writeInt(bodyLen);
    SerializeUtils.writeDataWithIntLen(buff, desUserIDBytes);
    // Must come before header.serialize() so that the header bytes reflect the body size.
    this.header.setMessageBodyLen(4 + bodyLen);
    ChannelBuffer headerBuffer = this.header.serialize();
    headerBuffer.writeBytes(buff);
    return headerBuffer;
  }

  public void setHeader(Header header)
  {
    this.header = header;
  }

  public void setUserID(String userID)
  {
    this.userID = userID;
  }
}
