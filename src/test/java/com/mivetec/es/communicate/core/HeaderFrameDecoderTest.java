/*
 * Checks that HeaderFrameDecoder puts together a message that reaches it in two pieces: the first
 * piece yields nothing, and the second yields the whole frame. Each test serializes a real
 * message, splits the bytes at a chosen point and then reads the frame back with Header and the
 * message's own deserialize, to confirm that all the fields survive.
 */
package com.mivetec.es.communicate.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.junit.BeforeClass;
import org.junit.Test;

import com.mivetec.es.communicate.common.Consts;
import com.mivetec.es.communicate.proto.CustomMessage;
import com.mivetec.es.communicate.proto.Header;
import com.mivetec.es.communicate.proto.ReqLogon;
import com.mivetec.es.communicate.utils.GlobalUtil;
import com.mivetec.es.communicate.utils.SerializeUtils;

public class HeaderFrameDecoderTest {

	@BeforeClass
	public static void setUserIDLength() {
		// Set once before any test runs, so that both serializing and decoding use the same
		// user-ID limit behind the 216-byte header checked below.
		GlobalUtil.setMaxLengthOfUserID((byte) 100);
	}

	/**
	 * Feeding the first splitAt bytes must give no frame, which shows the decoder waits for the
	 * rest; the frame is then copied into a little-endian buffer for the field reads.
	 */
	private static ChannelBuffer frame(ChannelBuffer wire, int splitAt) {
		DecoderEmbedder<ChannelBuffer> decoder = new DecoderEmbedder<ChannelBuffer>(new HeaderFrameDecoder());
		decoder.offer(wire.readSlice(splitAt));
		assertNull(decoder.poll());
		decoder.offer(wire.readSlice(wire.readableBytes()));
		ChannelBuffer frame = decoder.poll();
		ChannelBuffer buffer = org.jboss.netty.buffer.ChannelBuffers.wrappedBuffer(ByteOrder.LITTLE_ENDIAN, toBytes(frame));
		return buffer;
	}

	private static byte[] toBytes(ChannelBuffer buffer) {
		byte[] data = new byte[buffer.readableBytes()];
		buffer.readBytes(data);
		return data;
	}

	@Test
	public void logonRequestIsFramedWithTheLongHeader() throws Exception {
		String userID = "a.very.long.user.name.of.sixty.characters.abcdefghij@utu#android";
		ChannelBuffer wire = new ReqLogon(7, userID, "TOKEN", "pw").serialize();
		assertEquals(216, Header.getMessageHeaderLength());
		// The body is an int of 4 bytes, then "pw" with a 4-byte length, then "TOKEN" with a
		// 4-byte length: 4 + 6 + 9 = 19, which gives 235 bytes in all.
		assertEquals(216 + 4 + 4 + 2 + 4 + 5, wire.readableBytes());

		// Splitting 3 bytes past the 216-byte header leaves the body itself cut in two.
		ChannelBuffer buffer = frame(wire, 216 + 3);
		Header header = new Header();
		header.deserialize(buffer);

		assertEquals(Consts.MessageType.REQ_OR_RESP_LOGON.getType(), header.getMessageType());
		assertEquals(7, header.getMessageID());
		assertEquals(userID, header.getUserID());
		assertEquals("_0", header.getDestUserID());
		assertEquals(header.getMessageBodyLen(), buffer.readableBytes());
		// The body's first int equals the bytes that follow it: 19 - 4 = 15.
		assertEquals(buffer.readableBytes() - 4, buffer.readInt());
		assertEquals("pw", SerializeUtils.readStrIntLen(buffer));
		assertEquals("TOKEN", SerializeUtils.readStrIntLen(buffer));
	}

	@Test
	public void customMessageReadsBackThroughTheDecoder() throws Exception {
		byte[] content = new byte[] { 9, 8, 7 };
		ChannelBuffer wire = new CustomMessage(11, "bob@utu#android", 116, content, false, false, true).serialize();

		// Splitting at byte 100 falls inside the header, so the decoder must wait before it can
		// know the frame length.
		ChannelBuffer buffer = frame(wire, 100);
		Header header = new Header();
		header.deserialize(buffer);
		CustomMessage message = new CustomMessage();
		message.deserialize(buffer);

		assertEquals(Consts.MessageType.ASYN_NORMAL_MESSAGE.getType(), header.getMessageType());
		assertEquals("bob@utu#android", header.getUserID());
		assertEquals(116, message.getInformationType());
		assertEquals(3, message.getContent().length);
		assertEquals(7, message.getContent()[2]);
		// No bytes left over shows that the frame ended exactly where the message did.
		assertEquals(0, buffer.readableBytes());
	}
}
