/*
 * Represents a notice with no body: deserialize reads nothing, so only the header set by the
 * caller carries information.
 */
package com.mivetec.es.communicate.proto;

import org.jboss.netty.buffer.ChannelBuffer;

public class NotifyForceOut implements RespRecord
{
	private Header header;
	
	public void deserialize(ChannelBuffer buffer) 
	{
	}
	
	@Override
	public Header getHeader() {
		return header;
	}

	@Override
	public void setHeader(Header header) {
		this.header = header;		
	}
}
