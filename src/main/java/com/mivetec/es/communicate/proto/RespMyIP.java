/*
 * Decodes a response body of an int body length, an address string read through
 * SerializeUtils.readStrIntLen, and an int port, in that order; the header is set separately.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.utils.SerializeUtils;

import java.io.UnsupportedEncodingException;

import org.jboss.netty.buffer.ChannelBuffer;

public class RespMyIP implements RespRecord
{
  private Header header;
  private int bodyLen;
  private String ip;
  private int port;

  public void deserialize(ChannelBuffer buff)
    throws UnsupportedEncodingException
  {
    this.bodyLen = buff.readInt();
    this.ip = SerializeUtils.readStrIntLen(buff);
    // The port follows the variable-length string, so it can only be read after the string has
    // been consumed.
    this.port = buff.readInt();
  }

  public int getBodyLen()
  {
    return this.bodyLen;
  }

  public Header getHeader()
  {
    return this.header;
  }

  public String getIp()
  {
    return this.ip;
  }

  public int getPort()
  {
    return this.port;
  }

  public void setBodyLen(int bodyLen)
  {
    this.bodyLen = bodyLen;
  }

  public void setHeader(Header header)
  {
    this.header = header;
  }

  public void setIp(String ip)
  {
    this.ip = ip;
  }

  public void setPort(int port)
  {
    this.port = port;
  }
}
