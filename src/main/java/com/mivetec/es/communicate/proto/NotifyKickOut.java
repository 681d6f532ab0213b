/*
 * Stands for a notification with no body: deserialize consumes nothing, so the separately set
 * header carries all of its information.
 */
package com.mivetec.es.communicate.proto;

import org.jboss.netty.buffer.ChannelBuffer;

public class NotifyKickOut implements RespRecord
{
	private Header header;

	public void deserialize(ChannelBuffer buff)
	{
	}

	public Header getHeader()
	{
		return this.header;
	}

	public void setHeader(Header paramHeader)
	{
		this.header = paramHeader;
	}
}
