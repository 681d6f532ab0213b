/*
 * Upstream Netty handler that receives one complete frame at a time from HeaderFrameDecoder. It
 * reads the header, then copies notification and peer-request frames onto the connection's
 * eventQueue. Finally it looks up the message ID in pendingMap and completes any waiting request
 * with the deserialized reply. Errors on the channel clear partial fragments, mark the connection
 * DISCONNECTED and close the channel.
 */
package com.mivetec.es.communicate.core;

import com.mivetec.es.communicate.common.Consts;
import com.mivetec.es.communicate.proto.Header;
import com.mivetec.es.communicate.proto.Packet;

import java.io.UnsupportedEncodingException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

public final class ClientMessageHandler extends SimpleChannelUpstreamHandler {
    final ClientCnxn cnxn;

    public ClientMessageHandler(ClientCnxn cnxn) {
        this.cnxn = cnxn;
    }

    /**
     * notifyAll must be called while holding the packet's monitor, or it throws
     * IllegalMonitorStateException. Setting the flag inside the same block lets a waiting thread
     * check it without missing the wake-up.
     */
    private static void finishPacket(Packet p) {
        synchronized (p) {
            p.setFinished(true);
            p.notifyAll();
        }
    }

    @Override
    public final void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        this.cnxn.engine.exceptionCaught(e.getCause());
        this.cnxn.eventThread.clearFragments();
        this.cnxn.connectionState = ConnectionState.DISCONNECTED;
        e.getChannel().close();
    }

    @Override
    public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws UnsupportedEncodingException, InterruptedException {
        ChannelBuffer buffer = (ChannelBuffer) e.getMessage();
        // The mark records where the header starts, so the reset below can rewind to it.
        buffer.markReaderIndex();
        Header head = new Header();
        head.deserialize(buffer);
        short messageType = head.getMessageType();
        // Notifications and requests from the other side are handed to the event thread.
        if (messageType == Consts.MessageType.BE_FORCED_OUT_NOTIFY.getType() || messageType == Consts.MessageType.BE_KICKED_OUT_NOTIFY.getType() || messageType == Consts.MessageType.FRIEND_ONLINE_NOTIFY.getType() || messageType == Consts.MessageType.GROUP_MENBER_OFFLINE_NOTIFY.getType() || messageType == Consts.MessageType.GROUP_MENBER_ONLINE_NOTIFY.getType() || messageType == Consts.MessageType.REQ_OR_NOTIFY_BROADCAST.getType() || messageType == Consts.MessageType.BLOB.getType() || messageType == Consts.MessageType.SYN_REQ.getType() || messageType == Consts.MessageType.SYN_NORMAL_MESSAGE.getType() || messageType == Consts.MessageType.REQ_PING.getType() || messageType == Consts.MessageType.ASYN_NORMAL_MESSAGE.getType()) {
            // The queued duplicate shares the bytes but has its own indices, set at the start of
            // the header, so the consumer gets the whole frame. Restoring bodyIndex afterwards
            // lets the reply deserialization below start at the body.
            int bodyIndex = buffer.readerIndex();
            buffer.resetReaderIndex();
            this.cnxn.eventQueue.put(buffer.duplicate());
            buffer.readerIndex(bodyIndex);
        }
        // A frame is checked here even after being queued above, so a queued type also completes a
        // pending request whose ID matches.
        synchronized (this.cnxn.pendingMap) {
            Packet p = (Packet) this.cnxn.pendingMap.get(head.getMessageID());
            if (p != null) {
                try {
                    p.getResponse().setHeader(head);
                    p.getResponse().deserialize(buffer);
                } finally {
                    this.cnxn.pendingMap.remove(Integer.valueOf(head.getMessageID()));
                    finishPacket(p);
                }
            }
        }
    }
}
