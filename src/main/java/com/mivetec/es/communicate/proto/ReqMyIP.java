/*
 * Builds a REQ_OR_RESP_MY_IP request made of the header alone. The constructor fills the sender
 * ID, the fixed destination "_0", message ID and type, and serialize returns the serialized header
 * with no body and no body length set.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.Consts;

import java.io.UnsupportedEncodingException;

import org.jboss.netty.buffer.ChannelBuffer;

public class ReqMyIP implements ReqRecord
{
  private Header header = new Header();

  public ReqMyIP(int messageID, String userID)
  {
    this.header.setClientType(Consts.ClientType.ANDROID.getType());
    this.header.setStartToken((byte) -1);
    this.header.setUserID(userID);
    this.header.setDestUserID("_0");
    this.header.setMessageID(messageID);
    this.header.setMessageType(Consts.MessageType.REQ_OR_RESP_MY_IP.getType());
  }

  public Header getHeader() {
    return this.header;
  }

  public ChannelBuffer serialize()
    throws UnsupportedEncodingException
  {
    ChannelBuffer msg = this.header.serialize();
    return msg;
  }

  public void setHeader(Header header)
  {
    this.header = header;
  }
}
