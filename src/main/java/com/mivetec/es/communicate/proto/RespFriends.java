/*
 * Decodes a friends response body: an int body length, an int user count, then that many strings
 * read with SerializeUtils.readStrIntLen into a raw list. The header is not part of the body and
 * is set separately.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.utils.SerializeUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;

public class RespFriends implements RespRecord
{
  private Header header;
  private int bodyLen;
  private List userList;

  public void deserialize(ChannelBuffer buff)
    throws UnsupportedEncodingException
  {
    this.bodyLen = buff.readInt();
    int userCount = buff.readInt();
    // A fresh list is made on each call, so a repeated deserialize replaces the list rather than
    // appending to it; a zero or negative count leaves it empty.
    this.userList = new ArrayList();
    for (int i = 0; i < userCount; i++) {
      String user = SerializeUtils.readStrIntLen(buff);
      this.userList.add(user);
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

  public List getUserList()
  {
    return this.userList;
  }

  public void setBodyLen(int bodyLen)
  {
    this.bodyLen = bodyLen;
  }

  public void setHeader(Header header)
  {
    this.header = header;
  }

  public void setUserList(List userList)
  {
    this.userList = userList;
  }
}
