package com.galnovex.u8.ece.utu.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galnovex.u8.ece.utu.common.Contracts.UserManager.ContactGroupInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.EditorGroupInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.stubs.server.ContactHandlers;
import com.galnovex.u8.ece.utu.stubs.server.Store;

import org.junit.Test;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class ContactsServerRulesTest {

	private static ContactGroupInfo group(String id, String name) {
		ContactGroupInfo g = new ContactGroupInfo();
		g.ID = id;
		g.Name = name;
		return g;
	}

	private static PersonInfo person(String userId, String groupId) {
		PersonInfo p = new PersonInfo();
		p.UserId = userId;
		p.DeptCode = groupId;
		return p;
	}

	@Test
	public void aDeletedGroupsMembersFallBackToTheDefaultGroupAndAnUnknownGroupIsRefused() throws Exception {
		Store s = Store.load(new StringReader("user|alice|utu|pw|Alice\nuser|bob|utu|pw|Bob\n"));
		List<Store.PrivateGroup> groups = new ArrayList<Store.PrivateGroup>();
		EditorGroupInfoContract edit = new EditorGroupInfoContract();
		edit.NewGroups = new ArrayList<ContactGroupInfo>();
		edit.NewGroups.add(group("g1", "Friends"));
		edit.AddPersons = new ArrayList<PersonInfo>();
		edit.AddPersons.add(person("Bob@utu", "g1"));
		assertNull(ContactHandlers.apply(s, groups, edit));
		assertTrue(groups.get(0).members.contains("bob@utu"));

		EditorGroupInfoContract bad = new EditorGroupInfoContract();
		bad.AddPersons = new ArrayList<PersonInfo>();
		bad.AddPersons.add(person("alice@utu", "nope"));
		assertEquals("No such group: nope", ContactHandlers.apply(s, groups, bad));

		EditorGroupInfoContract del = new EditorGroupInfoContract();
		del.DelGroups = new ArrayList<ContactGroupInfo>();
		del.DelGroups.add(group("g1", null));
		assertNull(ContactHandlers.apply(s, groups, del));
		assertEquals(1, groups.size());
		assertEquals(ContactHandlers.DEFAULT_GROUP, groups.get(0).id);
		assertTrue(groups.get(0).members.contains("bob@utu"));
	}
}
