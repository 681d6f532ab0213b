/*
 * Checks the contract serializer on its own, with no app or server. It covers a contract holding a
 * list of nested contracts, a two-item tuple read back by the element types given in order, and a
 * payload whose flag byte marks a compressed body. Each test serializes, reads back with
 * getInstance and compares fields.
 */
package com.galnovex.u8.ece.utu.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;

import com.galnovex.u8.ece.utu.common.Contracts.ChatMsgContact;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.MessageSendedStateEnum;
import com.galnovex.u8.ece.utu.common.Contracts.ChatManager.SynchroMessagesContact;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple2;

public class SerializerTest {

	@Test
	public void contractWithNestedListRoundTrips() {
		ChatMsgContact msg = new ChatMsgContact();
		msg.UID = "u-1";
		msg.ChatID = "bob@utu#alice@utu";
		msg.Text = "hello [smile]";
		msg.MsgType = 101;
		msg.FromUserID = "alice@utu";
		// The time has a non-zero millisecond part, so the Date equality below also requires the
		// milliseconds to survive.
		msg.TimeSended = new Date(1700000000123L);
		msg.SendedState = MessageSendedStateEnum.fial;
		SynchroMessagesContact sync = new SynchroMessagesContact();
		sync.Msgs = new ArrayList<ChatMsgContact>();
		sync.Msgs.add(msg);

		SynchroMessagesContact back = ContractBase.getInstance(SynchroMessagesContact.class, sync.serialize());

		assertEquals(1, back.Msgs.size());
		ChatMsgContact m = back.Msgs.get(0);
		assertEquals("u-1", m.UID);
		assertEquals("bob@utu#alice@utu", m.ChatID);
		assertEquals("hello [smile]", m.Text);
		assertEquals(101, m.MsgType);
		assertEquals(msg.TimeSended, m.TimeSended);
		assertEquals(MessageSendedStateEnum.fial, m.SendedState);
		// Fields never set must come back as null.
		assertNull(m.ToUserID);
		assertNull(back.OfflineMsgInfos);
	}

	@Test
	public void tupleRoundTripsByPosition() {
		byte[] bytes = new UTUTuple2<String, Integer>("new name", 7).serialize();

		// The element classes are passed in item order and decide how each slot is read back.
		UTUTuple2 back = UTUTuple2.getInstance(bytes, String.class, Integer.class);

		assertEquals("new name", back.Item1);
		assertEquals(7, back.Item2);

		// Double and Byte cover number types beyond String and Integer. The values are compared
		// boxed, so the expected byte is cast to match Item2's type.
		UTUTuple2 numbers = UTUTuple2.getInstance(new UTUTuple2<Double, Byte>(2.5, (byte) 9).serialize(), Double.class, Byte.class);

		assertEquals(2.5, numbers.Item1);
		assertEquals((byte) 9, numbers.Item2);
	}

	@Test
	public void compressedPayloadIsInflated() {
		ChatMsgContact msg = new ChatMsgContact();
		msg.Text = "compressed text";
		byte[] plain = msg.serialize();
		// The serialized form begins with one flag byte. Only the bytes after it are compressed,
		// and a new first byte of 2 is put in front. getInstance must read that flag as a
		// compressed body and inflate it before parsing.
		byte[] body = new byte[plain.length - 1];
		System.arraycopy(plain, 1, body, 0, body.length);
		byte[] packed = Utils.Compress(body);
		byte[] flagged = new byte[packed.length + 1];
		flagged[0] = 2;
		System.arraycopy(packed, 0, flagged, 1, packed.length);

		assertEquals("compressed text", ContractBase.getInstance(ChatMsgContact.class, flagged).Text);
	}
}
