/*
 * Splits the incoming byte stream into whole frames by reading each fixed-length header for the
 * body length. Each frame is returned as one little-endian buffer made of the header followed by
 * its body.
 */
package com.mivetec.es.communicate.core;

import com.mivetec.es.communicate.proto.Header;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

public final class HeaderFrameDecoder extends FrameDecoder {

    // Returns one complete frame (header + body), or null until enough bytes have arrived.
    @Override
    protected final Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws UnsupportedEncodingException {
        ChannelBuffer packageBuffer = null;
        // The mark lets the decoder rewind when the body is incomplete, so nothing is consumed
        // until a whole frame is present.
        buffer.markReaderIndex();
        if (buffer.readableBytes() >= Header.getMessageHeaderLength()) {
            byte[] headData = new byte[Header.getMessageHeaderLength()];
            buffer.readBytes(headData);
            ChannelBuffer headBuffer = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, headData);
            Header head = new Header();
            head.deserialize(headBuffer);
            // The header buffer is rewound so the composite frame starts at header byte 0, where
            // ClientMessageHandler deserializes the header again.
            headBuffer.resetReaderIndex();
            int bodyLength = head.getMessageBodyLen();
            // Example: the header says 50 body bytes but only 20 follow. The index is rewound and
            // null is returned, and the header is read again when more bytes arrive.
            if (buffer.readableBytes() < bodyLength) {
                buffer.resetReaderIndex();
            } else {
                byte[] bodyData = new byte[bodyLength];
                ChannelBuffer bodyBuffer = ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, bodyData);
                buffer.readBytes(bodyData);
                packageBuffer = ChannelBuffers.wrappedBuffer(headBuffer, bodyBuffer);
            }
        }
        return packageBuffer;
    }
}
