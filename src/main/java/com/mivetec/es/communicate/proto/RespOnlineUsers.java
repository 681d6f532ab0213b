/*
 * Response record holding the list of online user names decoded from a Netty buffer. deserialize
 * reads, in order, a body length, a user count and that many strings, each through
 * SerializeUtils.readStrIntLen. The header is not read here and is attached separately through
 * setHeader.
 */
package com.mivetec.es.communicate.proto;

import com.mivetec.es.communicate.utils.SerializeUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;

public class RespOnlineUsers implements RespRecord {
	private int bodyLen;
	private List userList;
	private Header header;

	public void deserialize(ChannelBuffer buffer)
			throws UnsupportedEncodingException {
		// Each read advances the buffer's reader index, so the fields must be read in this order.
		// A count of zero leaves an empty, non-null list.
		bodyLen = buffer.readInt();
		int num = buffer.readInt();
		userList = new ArrayList();
		for (int i = 0; i < num; i++) {
			userList.add(SerializeUtils.readStrIntLen(buffer));
		}
	}

	/**
	 * @return the bodyLen
	 */
	public int getBodyLen() {
		return bodyLen;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mivetec.es.communicate.proto.RespRecord#getHeader()
	 */
	public Header getHeader() {
		return header;
	}

	/**
	 * @return the userList
	 */
	public List getUserList() {
		return userList;
	}

	/**
	 * @param bodyLen
	 *            the bodyLen to set
	 */
	public void setBodyLen(int bodyLen) {
		this.bodyLen = bodyLen;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mivetec.es.communicate.proto.RespRecord#setHeader(com.mivetec.es.communicate
	 * .proto.Header)
	 */
	public void setHeader(Header header) {
		this.header = header;

	}

	/**
	 * @param userList
	 *            the userList to set
	 */
	public void setUserList(List userList) {
		this.userList = userList;
	}

}
