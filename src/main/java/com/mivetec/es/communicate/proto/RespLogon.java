/*
 * Decodes a logon response body in a fixed order: body length, failure cause string, group
 * relation byte, logon result int, then two single-byte P2P settings. The values are kept raw and
 * nothing here interprets them. The header comes in through setHeader rather than through
 * deserialize.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.utils.SerializeUtils;

import java.io.UnsupportedEncodingException;

import org.jboss.netty.buffer.ChannelBuffer;

public class RespLogon
  implements RespRecord
{
  private Header header;
  private int bodyLen;
  private String failureCause;
  private byte groupRelationEnabled;
  /**
   * Starts at 1, so a response that has not yet been deserialized reports 1; deserialize
   * overwrites it.
   */
  private int logonResult = 1;
  private byte p2p;
  private byte useAsP2PServer;

  public void deserialize(ChannelBuffer buff) throws UnsupportedEncodingException
  {
    this.bodyLen = buff.readInt();
    // This string has a variable length, so the position of every later field depends on it;
    // reading it out of order would shift the int and bytes that follow.
    this.failureCause = SerializeUtils.readStrIntLen(buff);
    this.groupRelationEnabled = buff.readByte();
    this.logonResult = buff.readInt();
    this.p2p = buff.readByte();
    this.useAsP2PServer = buff.readByte();
  }

  public int getBodyLen() {
    return this.bodyLen;
  }

  public String getFailureCause()
  {
    return this.failureCause;
  }

  public byte getGroupRelationEnabled() {
    return this.groupRelationEnabled;
  }

  public Header getHeader()
  {
    return this.header;
  }

  public int getLogonResult() {
    return this.logonResult;
  }

  public byte getP2p() {
    return this.p2p;
  }

  public byte getUseAsP2PServer() {
    return this.useAsP2PServer;
  }

  public void setBodyLen(int bodyLen) {
    this.bodyLen = bodyLen;
  }

  public void setFailureCause(String failureCause) {
    this.failureCause = failureCause;
  }

  public void setGroupRelationEnabled(byte groupRelationEnabled) {
    this.groupRelationEnabled = groupRelationEnabled;
  }

  public void setHeader(Header header)
  {
    this.header = header;
  }

  public void setLogonResult(int logonResult) {
    this.logonResult = logonResult;
  }

  public void setP2p(byte p2p) {
    this.p2p = p2p;
  }

  public void setUseAsP2PServer(byte useAsP2PServer) {
    this.useAsP2PServer = useAsP2PServer;
  }
}
