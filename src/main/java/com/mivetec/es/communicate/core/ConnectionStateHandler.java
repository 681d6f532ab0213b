/*
 * Netty channel handler that copies channel connect and disconnect events into the shared
 * ClientCnxn. On each event it sets the connection state field, tells the engine whether the link
 * is up, then logs the change. Idle events go to the superclass unchanged.
 */
package com.mivetec.es.communicate.core;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.handler.timeout.IdleStateAwareChannelHandler;
import org.jboss.netty.handler.timeout.IdleStateEvent;

/**
 * 状态管理类
 */
public final class ConnectionStateHandler extends IdleStateAwareChannelHandler {
	final ClientCnxn cnxn;
	
	public ConnectionStateHandler(ClientCnxn cnxn) {
		super();
		this.cnxn = cnxn;
	}

	@Override
	public final void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		super.channelConnected(ctx, e);
		// The state is set before the engine is notified, so the engine callback already reads the
		// new value.
		this.cnxn.connectionState = ConnectionState.CONNCETED;
		this.cnxn.engine.connectionStateChanges(true);
		this.cnxn.logger.info("channelConnected");
	}

	@Override
	public final void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		super.channelDisconnected(ctx, e);
		this.cnxn.connectionState = ConnectionState.DISCONNECTED;
		this.cnxn.engine.connectionStateChanges(false);
		this.cnxn.logger.info("channelDisconnected");
	}

	@Override
	public final void channelIdle(ChannelHandlerContext ctx, IdleStateEvent e) throws Exception {
		super.channelIdle(ctx, e);
	}
}
