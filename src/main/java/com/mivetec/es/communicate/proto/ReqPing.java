/*
 * Builds a ping request that has no body; serialize returns only the serialized header. The two
 * constructors fill identical header fields except the destination, which is the fixed "_0" in the
 * two-argument form and a caller-given ID in the three-argument form.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.common.Consts;

import java.io.UnsupportedEncodingException;

import org.jboss.netty.buffer.ChannelBuffer;

public class ReqPing implements ReqRecord
{
  private Header header = new Header();

  public ReqPing(int messageID, String userID)
  {
    this.header.setClientType(Consts.ClientType.ANDROID.getType());
    this.header.setStartToken((byte) -1);
    this.header.setUserID(userID);
    this.header.setDestUserID("_0");
    this.header.setMessageID(messageID);
    this.header.setMessageType(Consts.MessageType.REQ_PING.getType());
  }

  /**
   * destUserID goes straight into the header with no default applied.
   */
  public ReqPing(int messageID, String userID, String destUserID) {
    this.header.setClientType(Consts.ClientType.ANDROID.getType());
    this.header.setStartToken((byte) -1);
    this.header.setUserID(userID);
    this.header.setDestUserID(destUserID);
    this.header.setMessageID(messageID);
    this.header.setMessageType(Consts.MessageType.REQ_PING.getType());
  }

  public Header getHeader() {
    return this.header;
  }

  public ChannelBuffer serialize()
    throws UnsupportedEncodingException
  {
    return this.header.serialize();
  }

  public void setHeader(Header header)
  {
    this.header = header;
  }
}
