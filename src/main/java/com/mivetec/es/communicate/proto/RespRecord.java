/*
 * Contract for decoded responses: deserialize reads the body from a Netty buffer, and the header
 * is attached separately.
 */
package com.mivetec.es.communicate.proto;

import java.io.UnsupportedEncodingException;

import org.jboss.netty.buffer.ChannelBuffer;

public interface RespRecord {
	public void deserialize(ChannelBuffer buffer) throws UnsupportedEncodingException;

	public void setHeader(Header header);

	public Header getHeader();

}
