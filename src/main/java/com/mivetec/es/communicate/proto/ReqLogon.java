/*
 * Builds a logon request whose body is the password followed by the system token, each as
 * length-prefixed UTF-8 bytes. serialize first replaces blank values with empty strings, then
 * writes the body into a little-endian buffer, sets the header body length and appends the body
 * after the serialized header.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.Consts;
import com.mivetec.es.communicate.utils.SerializeUtils;
import com.mivetec.es.communicate.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.DynamicChannelBuffer;

public class ReqLogon implements ReqRecord
{
  private Header header = new Header();
  private String password;
  private String systemToken;

  public ReqLogon(int messageID, String userID, String systemToken, String password)
  {
    this.header.setClientType(Consts.ClientType.ANDROID.getType());
    this.header.setStartToken((byte) -1);
    this.header.setUserID(userID);
    this.header.setDestUserID("_0");
    this.header.setMessageID(messageID);
    this.header.setMessageType(Consts.MessageType.REQ_OR_RESP_LOGON.getType());
    this.password = password;
    this.systemToken = systemToken;
  }

  public Header getHeader() {
    return this.header;
  }

  public String getPassword()
  {
    return this.password;
  }

  public String getSystemToken() {
    return this.systemToken;
  }

  public ChannelBuffer serialize()
    throws UnsupportedEncodingException
  {
    // The replacement is stored back into the fields, so after serialize the getters return ""
    // instead of the original blank value.
    if (StringUtils.isBlank(this.password)) {
      this.password = "";
    }
    if (StringUtils.isBlank(this.systemToken)) {
      this.systemToken = "";
    }

    byte[] pswBytes = this.password.getBytes("utf-8");
    byte[] systemTokenBytes = this.systemToken.getBytes("utf-8");

    ChannelBuffer buff = new DynamicChannelBuffer(ByteOrder.LITTLE_ENDIAN, 128);

    // Example: a 3-byte password and a 2-byte token give 4 + 3 + 4 + 2 = 13, and the header then
    // records 4 + 13 = 17.
    int bodyLen = 4 + pswBytes.length + 4 + systemTokenBytes.length;
    buff.writeInt(bodyLen);
    // The write order sets the field order in the message: password first, token second.
    SerializeUtils.writeDataWithIntLen(buff, pswBytes);
    SerializeUtils.writeDataWithIntLen(buff, systemTokenBytes);
    this.header.setMessageBodyLen(4 + bodyLen);
    ChannelBuffer headerBuffer = this.header.serialize();
    headerBuffer.writeBytes(buff);
    return headerBuffer;
  }

  public void setHeader(Header header)
  {
    this.header = header;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public void setSystemToken(String systemToken)
  {
    this.systemToken = systemToken;
  }
}
