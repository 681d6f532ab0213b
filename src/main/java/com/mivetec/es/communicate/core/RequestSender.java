/*
 * Moves outgoing packets from the shared sendQueue onto the Netty channel and lets callers block
 * until a reply arrives. submitRequest queues a packet and, if the packet carries a response
 * record, waits on the packet's monitor for up to the engine's timeout. run takes packets off the
 * queue, registers those expecting a reply in pendingMap by message ID, and writes them when the
 * state is CONNCETED. A waiting caller resumes only when the packet is marked finished and its
 * monitor is notified.
 */
package com.mivetec.es.communicate.core;

import com.mivetec.es.communicate.proto.Header;
import com.mivetec.es.communicate.proto.Packet;
import com.mivetec.es.communicate.proto.ReqRecord;
import com.mivetec.es.communicate.proto.RespRecord;
import com.mivetec.es.communicate.proto.ResponseTimeoutException;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelFuture;

/**
 * 用于将请求消息发送到服务端
 */
public final class RequestSender extends Thread {
	final ClientCnxn cnxn;
	private volatile boolean stopped = false;

	public RequestSender(ClientCnxn cnxn) {
		super();
		this.cnxn = cnxn;
	}

	public final RespRecord submitRequest(Packet packet, boolean forUser) throws InterruptedException {
		boolean succeed = false;
		// Locking the sender makes the queue-size check and the put one step for all callers of
		// this method.
		synchronized (this) {
			if (forUser) {
				this.cnxn.sendQueue.put(packet);
				succeed = true;
			} else {
				// A packet that is not for the user is dropped, and null returned, when more than
				// one packet is already queued. With 2 queued it is skipped; with 0 or 1 it is
				// added.
				if (this.cnxn.sendQueue.size() > 1) {				
					succeed = false;
				} else {
					this.cnxn.sendQueue.put(packet);
					succeed = true;
				}
			}
		}

		RespRecord response = null;
		if (succeed && packet.getResponse() != null) {
			synchronized (packet) {
				// isFinished is checked while holding the lock, so a reply completed before the
				// wait begins is not missed.
				if (!packet.isFinished()) {
					// The wait is in milliseconds: a timeout of 30 seconds waits 30000 ms.
					packet.wait(this.cnxn.engine.getWaitResponseTimeoutInSecs() * 1000);					
					if (!packet.isFinished()) {						
						throw new ResponseTimeoutException();
					}
				}		
			}		

			response = packet.getResponse();
		}
		return response;
	}
	
	public final void shutdown() {
		this.stopped = true;
	}
	
	@Override
	public final void run() {		
		while (!stopped) {
			try {
				Packet packet = (Packet) this.cnxn.sendQueue.poll(5, TimeUnit.SECONDS);
				if (packet != null) {
					Header reqHeader = packet.getRequest().getHeader();
					if (packet.getResponse() != null) {
						// The packet is registered before the write, so a fast reply can still be
						// matched by its message ID.
						this.cnxn.pendingMap.put(reqHeader.getMessageID(), packet);
					}
					
					ReqRecord request = packet.getRequest();
					boolean success = false;
					// A packet taken while not connected is logged and dropped, not requeued, so a
					// caller waiting on it ends with ResponseTimeoutException.
					if (this.cnxn.connectionState == ConnectionState.CONNCETED) {
						this.cnxn.logger.debug("send data to the server");
						ChannelBuffer cb = request.serialize();
						ChannelFuture future = this.cnxn.channel.write(cb);
						// Waiting for each write to complete means packets go out one at a time,
						// in queue order.
						future.awaitUninterruptibly();
						if (future.isSuccess()) {
							this.cnxn.logger.debug("send success");
							success = true;
						} else {
							this.cnxn.logger.error("send data error :" + future.getCause().getMessage());
						}
					} else {
						this.cnxn.logger.error("send data error: not connected");
					}					

					if (!success) {
						this.cnxn.logger.error("send data failed in IOThread");
					}									
				}
			} catch (Exception e) {				
				this.cnxn.logger.error("IO Thread send message error:" + e.getMessage());
			}
		}
	}

}
