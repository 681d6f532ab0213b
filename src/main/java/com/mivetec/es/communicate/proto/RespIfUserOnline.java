/*
 * Decodes a short response body made of an int body length followed by one online byte, which is
 * stored raw with no interpretation; the header is set separately through setHeader.
 */
package com.mivetec.es.communicate.proto;

import org.jboss.netty.buffer.ChannelBuffer;

public class RespIfUserOnline implements RespRecord
{
  private Header header;
  private int bodyLen;
  private byte online;

  public void deserialize(ChannelBuffer buff)
  {
    this.bodyLen = buff.readInt();
    this.online = buff.readByte();
  }

  public int getBodyLen() {
    return this.bodyLen;
  }

  public Header getHeader()
  {
    return this.header;
  }

  public byte getOnline() {
    return this.online;
  }

  public void setBodyLen(int bodyLen) {
    this.bodyLen = bodyLen;
  }

  public void setHeader(Header header)
  {
    this.header = header;
  }

  public void setOnline(byte online) {
    this.online = online;
  }
}
