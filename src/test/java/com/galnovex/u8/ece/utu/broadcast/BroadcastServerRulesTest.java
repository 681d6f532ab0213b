package com.galnovex.u8.ece.utu.broadcast;

import static org.junit.Assert.assertEquals;

import com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage.BroadcastContract;
import com.galnovex.u8.ece.utu.common.Contracts.UTUMessageCenter.MaMessageContract;
import com.galnovex.u8.ece.utu.stubs.server.BroadcastHandlers;
import com.galnovex.u8.ece.utu.stubs.server.Store;
import com.galnovex.u8.ece.utu.stubs.server.SystemHandlers;

import org.junit.Test;

import java.io.StringReader;
import java.util.List;

public class BroadcastServerRulesTest {

	private static Store store(String lines) throws Exception {
		return Store.load(new StringReader("user|alice|utu|pw|Alice\n" + lines));
	}

	@Test
	public void broadcastsStillToComeAreNotHandedOutYet() throws Exception {
		Store s = store("broadcast|b1|2024-01-01 08:00:00|admin@utu|Old|x|\n"
				+ "broadcast|b2|2999-01-01 08:00:00|admin@utu|Future|y|\n");
		List<BroadcastContract> list = SystemHandlers.unsentBroadcasts(s, "alice@utu", null);
		assertEquals(1, list.size());
		assertEquals("b1", list.get(0).MessageID);
		s.markBroadcastRead("alice@utu", "b1");
		assertEquals(0, SystemHandlers.unsentBroadcasts(s, "alice@utu", null).size());
	}

	@Test
	public void maSummaryIsPerAccountSinceTheTimeAndCountsUnreadUntilMarked() throws Exception {
		Store s = store("mamessage|m1|alice@utu|APPROVE|001|Books|2024-01-03 09:00:00|First|1|T1|bob@utu\n"
				+ "mamessage|m2|alice@utu|APPROVE|001|Books|2024-01-03 10:00:00|Second|1|T2|bob@utu\n"
				+ "mamessage|m3|alice@utu|APPROVE|002|Trading|2024-01-02 10:00:00|Other|1|T3|bob@utu\n");
		List<MaMessageContract> all = BroadcastHandlers.maSummary(s, "alice@utu", Store.parseTime("1900-01-01 00:00:00.000"));
		assertEquals(2, all.size());
		assertEquals("Second", all.get(0).MsgTitle);
		assertEquals(2, all.get(0).UnreadCount);

		List<MaMessageContract> newer = BroadcastHandlers.maSummary(s, "alice@utu", Store.parseTime("2024-01-03 00:00:00.000"));
		assertEquals(1, newer.size());
		assertEquals("001", newer.get(0).Account);

		assertEquals(2, s.markMaMessagesRead("alice@utu", "APPROVE", "001"));
		assertEquals(0, BroadcastHandlers.maSummary(s, "alice@utu", null).get(0).UnreadCount);
		assertEquals(0, BroadcastHandlers.maSummary(s, "bob@utu", null).size());
	}
}
