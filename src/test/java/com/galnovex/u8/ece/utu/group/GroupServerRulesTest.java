package com.galnovex.u8.ece.utu.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

import com.galnovex.u8.ece.utu.UTUTestBase;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.CrateGroupReturnContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupIDContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.VoucherInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple1;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple2;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.AsyncQueryMessageContract;
import com.galnovex.u8.ece.utu.stubs.server.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GroupServerRulesTest extends UTUTestBase {
	private GroupPeer bob;

	@After
	public void closePeer() {
		bob.close();
	}

	/** Asks the server as the app's async query does (3) and returns the Info of its answer (4). */
	private byte[] ask(int type, ContractBase contract) throws InterruptedException {
		AsyncQueryMessageContract q = new AsyncQueryMessageContract();
		q.ID = "q-" + type;
		q.MessageType = type;
		q.Info = contract.serialize();
		bob.send(3, q);
		return ContractBase.getInstance(AsyncQueryMessageContract.class, bob.last(4)).Info;
	}

	private Store.Group group(String manager, String... members) {
		Store.Group g = new Store.Group();
		g.uid = "g-1";
		g.name = "Team";
		g.superManager = g.createBy = manager;
		g.members.addAll(Arrays.asList(members));
		server.getStore().putGroup(g);
		return g;
	}

	@Test
	public void onlyTheManagerDissolvesAGroup() throws Exception {
		bob = new GroupPeer("bob", "bob123", server.getPort());
		group("alice@utu", "alice@utu", "bob@utu");
		GroupIDContract id = new GroupIDContract();
		id.UID = "g-1";

		assertFalse((Boolean) UTUTuple1.getInstance(ask(319, id), Boolean.class).Item1);
		assertNotNull(server.getStore().findGroup("g-1"));
	}

	@Test
	public void aGroupWithAnUnknownUserIsRefusedWithItsName() throws Exception {
		bob = new GroupPeer("bob", "bob123", server.getPort());
		VoucherInfoContract v = new VoucherInfoContract();
		v.GouopID = new GroupIDContract();
		v.GouopID.UID = "g-2";
		v.Users = new ArrayList<String>(Arrays.asList("bob@utu", "zed@utu"));
		List<String> users = v.Users;

		CrateGroupReturnContract r = ContractBase.getInstance(CrateGroupReturnContract.class,
				ask(301, new UTUTuple2<VoucherInfoContract, List<String>>(v, users)));
		assertFalse(r.IsSuccess);
		assertEquals("Unknown user: zed@utu", r.ErrorMessage);
		assertNull(server.getStore().findGroup("g-2"));
	}

	@Test
	public void whenTheManagerLeavesTheNextMemberManagesAndTheLastOneLeavingEndsTheGroup() throws Exception {
		bob = new GroupPeer("bob", "bob123", server.getPort());
		Store.Group g = group("bob@utu", "bob@utu", "carol@utu");
		GroupIDContract id = new GroupIDContract();
		id.UID = "g-1";

		ask(307, new UTUTuple1<GroupIDContract>(id));
		assertEquals("carol@utu", g.superManager);
		assertEquals(Arrays.asList("carol@utu"), new ArrayList<String>(server.getStore().findGroup("g-1").members));

		group("bob@utu", "bob@utu");
		bob.pushes.clear();
		ask(307, new UTUTuple1<GroupIDContract>(id));
		assertNull(server.getStore().findGroup("g-1"));
	}
}
