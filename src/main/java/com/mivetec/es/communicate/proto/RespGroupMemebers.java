/*
 * Decodes a group members response body laid out as body length, online count, online member
 * strings, offline count and offline member strings, reading them strictly in that order. The
 * header is attached separately through setHeader.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.utils.SerializeUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;

public class RespGroupMemebers implements RespRecord
{
  private Header header;
  private int bodyLen;
  private List membersOnline;
  private List membersOffline;

  public void deserialize(ChannelBuffer buff)
    throws UnsupportedEncodingException
  {
    this.bodyLen = buff.readInt();
    int onlineCount = buff.readInt();
    // The lists are created only when null, so a list set through setMembersOnline, or one left
    // from an earlier deserialize, is appended to instead of replaced.
    if (this.membersOnline == null) {
      this.membersOnline = new ArrayList();
    }
    for (int i = 0; i < onlineCount; i++) {
      String user = SerializeUtils.readStrIntLen(buff);
      this.membersOnline.add(user);
    }
    // The offline count comes after all the online strings, so the online loop must consume
    // exactly onlineCount entries first.
    int offlineCount = buff.readInt();
    if (this.membersOffline == null) {
      this.membersOffline = new ArrayList();
    }
    for (int i = 0; i < offlineCount; i++) {
      String user = SerializeUtils.readStrIntLen(buff);
      this.membersOffline.add(user);
    }
  }

  public int getBodyLen()
  {
    return this.bodyLen;
  }

  public Header getHeader()
  {
    return this.header;
  }

  public List getMembersOffline()
  {
    return this.membersOffline;
  }

  public List getMembersOnline()
  {
    return this.membersOnline;
  }

  public void setBodyLen(int bodyLen)
  {
    this.bodyLen = bodyLen;
  }

  public void setHeader(Header header)
  {
    this.header = header;
  }

  public void setMembersOffline(List membersOffline)
  {
    this.membersOffline = membersOffline;
  }

  public void setMembersOnline(List membersOnline)
  {
    this.membersOnline = membersOnline;
  }
}
