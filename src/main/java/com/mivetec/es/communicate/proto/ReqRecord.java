/*
 * Contract for outgoing messages: each one exposes its header and produces its wire bytes as a
 * Netty buffer.
 */
package com.mivetec.es.communicate.proto;

import java.io.UnsupportedEncodingException;

import org.jboss.netty.buffer.ChannelBuffer;

public abstract interface ReqRecord
{
  public abstract Header getHeader();

  public abstract ChannelBuffer serialize()
    throws UnsupportedEncodingException;
}
