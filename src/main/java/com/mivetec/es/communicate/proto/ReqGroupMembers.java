/*
 * Builds a group members request whose body is the group ID as length-prefixed UTF-8 bytes.
 * serialize writes the body into a separate little-endian buffer, records its size in the header,
 * serializes the header and appends the body to it.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.Consts;
import com.mivetec.es.communicate.utils.SerializeUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;

public class ReqGroupMembers implements ReqRecord
{
  private Header header = new Header();
  private String groupID;

  public ReqGroupMembers(int messageID, String userID, String groupID)
  {
    this.header.setClientType(Consts.ClientType.ANDROID.getType());
    this.header.setStartToken((byte) -1);
    this.header.setUserID(userID);
    this.header.setDestUserID("_0");
    this.header.setMessageID(messageID);
    this.header.setMessageType(Consts.MessageType.REQ_OR_RESP_GROUP_MEMBERS.getType());
    this.groupID = groupID;
  }

  public Header getHeader() {
    return this.header;
  }

  public ChannelBuffer serialize()
    throws UnsupportedEncodingException
  {
    ChannelBuffer buff = new DynamicChannelBuffer(ByteOrder.LITTLE_ENDIAN, 128);
    // groupID must be non-null here, or getBytes throws NullPointerException.
    byte[] desUserIDBytes = this.groupID.getBytes("utf-8");
    // Example: group ID "g7" gives 2 bytes, so bodyLen is 4 + 2 = 6 and the header body length is
    // 4 + 6 = 10, counting the bodyLen int.
    int bodyLen = 4 + desUserIDBytes.length;
    buff.writeInt(bodyLen);
    SerializeUtils.writeDataWithIntLen(buff, desUserIDBytes);
    // Set before header.serialize() so that the serialized header includes this value.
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
