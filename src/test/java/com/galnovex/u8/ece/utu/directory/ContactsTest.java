/*
 * Drives the contacts features end to end under Robolectric: each test logs alice on to the test
 * server and then taps through the real screens. It checks both what the screens show and what the
 * server's store holds afterwards. The helpers wrap the waits that recur. login blocks until the
 * directory is in the local ChatData, waitShown polls the rendered screen text, and returnTo
 * relays a finished screen's result to the screen that started it. myContacts and row flatten list
 * adapters into names, so assertions can compare plain strings. Tests that need server data, such
 * as a photo or a private group, put it in the store before login.
 */
package com.galnovex.u8.ece.utu.directory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovex.u8.ece.utu.CustomControl.PullToRefreshExpandableListView;
import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUTestBase;
import com.galnovex.u8.ece.utu.activity.MainActivity;
import com.galnovex.u8.ece.utu.activity.PublicGroupActivity;
import com.galnovex.u8.ece.utu.activity.PublicGroupLevelActivity;
import com.galnovex.u8.ece.utu.activity.UserInfoActivity;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.base.db.PhotoData;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.ContactGroupInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.DepartmentInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonCustomInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.stubs.server.ContactHandlers;
import com.galnovex.u8.ece.utu.stubs.server.Store;
import com.mivetec.es.communicate.proto.ReqLogon;

import org.jboss.netty.buffer.ChannelBuffer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.host.UTUHost;

public class ContactsTest extends UTUTestBase {

	/** Logs in and waits until the directory the login asked for is stored. */
	private MainActivity login() {
		// Waiting for at least four stored people keeps the later lookups of Bob Baker and Dave
		// Dawson from racing the directory download. If fewer people ever arrive, waitFor gives
		// false and the assertTrue fails the test.
		MainActivity main = loginAs("alice", "alice123");
		// One ChatData is built here and polled repeatedly by the callable below.
		final ChatData data = new ChatData(main);
		assertTrue(UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return data.getPersonCount() >= 4;
			}
		}));
		return main;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The screen dump is the assertion message, so a timeout reports what was actually on screen
	 * rather than only that the text never appeared.
	 */
	private static void waitShown(final Activity a, final String text) {
		assertTrue(UTUHost.screen(a), UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return UTUHost.screen(a).contains(text);
			}
		}));
	}

	/** Hands the finished screen's result to the screen that started it, as the device would. */
	private static void returnTo(Activity caller, final Activity done) {
		// Waits for finish() first, because the result code and intent are only settled once the
		// screen has finished. Relaying earlier could hand over a result that is not yet set.
		assertTrue(UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return done.isFinishing();
			}
		}));
		ShadowActivity result = shadowOf(done);
		// The request is taken to be the finished screen's own intent, which receiveResult matches
		// against the activities the caller started for a result.
		shadowOf(caller).receiveResult(done.getIntent(), result.getResultCode(), result.getResultIntent());
		// Lets the work the caller queues on receiving the result run before the test goes on.
		UTUHost.idle(0);
	}

	/** The contacts tab's groups, one line each: name, then its people. */
	private static String myContacts(Activity contacts) {
		// The groups of this adapter are DepartmentInfo and its children are PersonInfo. For
		// example, a group "Friends" holding Bob yields the line "Friends: Bob Baker", and an
		// empty group yields "Friends:".
		ExpandableListAdapter groups = ((PullToRefreshExpandableListView) contacts.findViewById(R.id.elv_mycontacts))
				.getExpandableListView().getExpandableListAdapter();
		StringBuilder out = new StringBuilder();
		for (int g = 0; g < groups.getGroupCount(); g++) {
			out.append(((DepartmentInfo) groups.getGroup(g)).Name).append(':');
			for (int c = 0; c < groups.getChildrenCount(g); c++) {
				out.append(' ').append(((PersonInfo) groups.getChild(g, c)).UserName);
			}
			out.append('\n');
		}
		return out.toString();
	}

	/**
	 * Returns the adapter position of the ContactGroupInfo with exactly this name, or -1 when no
	 * row matches.
	 */
	private static int row(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((ContactGroupInfo) list.getAdapter().getItem(i)).Name)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void searchByPartOfANameFindsThePersonAndANameOfNoOneShowsNoResult() {
		MainActivity main = login();
		// Tab index 1 is the contacts tab; its search button opens a separate search screen.
		UTUHost.tab(main, 1).findViewById(R.id.contacts_search).performClick();
		Activity search = UTUHost.next();

		((EditText) search.findViewById(R.id.edt_search)).setText("bak");
		// Results arrive asynchronously, so the test waits for the name before clicking position
		// 0. The query "bak" is lower case while the name reads "Baker", so the expected match
		// does not depend on case.
		waitShown(search, "Bob Baker");
		((ListView) search.findViewById(R.id.lv_search_result)).performItemClick(null, 0, 0);
		Activity details = UTUHost.next();
		assertEquals("Bob Baker", text(details, R.id.tv_userinfo_username));

		((EditText) search.findViewById(R.id.edt_search)).setText("nobody");
		// This is asserted without waiting, so the empty-result view must already be visible once
		// setText has returned.
		assertEquals(View.VISIBLE, search.findViewById(R.id.ll_search_result_none).getVisibility());
		assertEquals(0, ((ListView) search.findViewById(R.id.lv_search_result)).getAdapter().getCount());
	}

	@Test
	public void directoryDepartmentToPersonToDetailsToChat() {
		MainActivity main = login();
		UTUHost.tab(main, 1).findViewById(R.id.contacts_public).performClick();
		final PublicGroupActivity directory = (PublicGroupActivity) UTUHost.next();
		final ExpandableListView groups = (ExpandableListView) directory.findViewById(R.id.elv_publicgroup);
		// The department list fills asynchronously; nothing below can be looked up before the
		// first group appears.
		assertTrue(UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return groups.getExpandableListAdapter().getGroupCount() > 0;
			}
		}));
		// The scan has no upper bound, so the test relies on "Mobile Team" being among the
		// departments.
		int dept = 0;
		while (!"Mobile Team".equals(((DepartmentInfo) groups.getExpandableListAdapter().getGroup(dept)).Name)) {
			dept++;
		}
		// Expanding the group and idling lays out its children, so that getChildView and the flat
		// position below refer to a visible row.
		groups.expandGroup(dept);
		UTUHost.idle(0);
		// performItemClick needs a row view and a flat position. The packed (group, child)
		// position is converted because flat positions count the headers of expanded groups. For
		// example, if Mobile Team is group 2 and groups 0 and 1 are collapsed, its child 0 has
		// flat position 3.
		View row = groups.getExpandableListAdapter().getChildView(dept, 0, true, null, groups);
		groups.performItemClick(row, groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(dept, 0)), 0);

		UserInfoActivity details = (UserInfoActivity) UTUHost.next();
		assertEquals("Dave Dawson", text(details, R.id.tv_userinfo_username));
		assertEquals("Mobile Team", text(details, R.id.tv_userinfo_dept));
		ListView more = (ListView) details.findViewById(R.id.lv_userinfo_additionInfo);
		View phone = more.getAdapter().getView(0, null, more);
		assertEquals("Home phone", ((TextView) phone.findViewById(R.id.tv_additioninfo_text_lb)).getText().toString());
		// Under Robolectric the call intent is only recorded, not dialled. getNextStartedActivity
		// consumes it, so the next call returns the mail intent.
		phone.findViewById(R.id.ll_additioninfo_tel).performClick();
		Intent call = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:555-0199", call.getDataString());
		more.getAdapter().getView(1, null, more).findViewById(R.id.imgv_additioninfo_msg).performClick();
		assertEquals("mailto:dave@home.example", shadowOf(details).getNextStartedActivity().getDataString());
		details.findViewById(R.id.btn_userinfo_sendmsg).performClick();
		Activity chat = UTUHost.next();
		assertEquals("ChatFormActivity", chat.getClass().getSimpleName());
		// The chat screen is expected to show the person's name once it has loaded.
		waitShown(chat, "Dave Dawson");
	}

	@Test
	public void aPersonsOwnPhotoComesWithTheirDetails() {
		// The photo is put on the server before login. The test then expects it in the local
		// PhotoData, under its PhotoName, after the details screen for bob@utu is set up.
		PersonCustomInfo photo = new PersonCustomInfo();
		photo.PhotoType = 1;
		photo.PhotoName = "bob-photo";
		photo.PhotoImage = new byte[] {1, 2, 3};
		server.getStore().putPhoto("bob@utu", photo);
		MainActivity main = login();
		// The details screen is built directly with a userId extra instead of being reached
		// through the directory.
		Robolectric.buildActivity(UserInfoActivity.class,
				new Intent(main, UserInfoActivity.class).putExtra("userId", "bob@utu")).setup();
		final PhotoData photos = PhotoData.getInstance(main);
		assertTrue(UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return photos.isPhotoExist("bob-photo");
			}
		}));
		assertArrayEquals(new byte[] {1, 2, 3}, photos.getUserPhotoByName("bob-photo").PhotoImage);
	}

	@Test
	public void multipleLevelsShowTheDirectoryLevelByLevelWithWhoIsOnline() throws Exception {
		// A raw socket logs bob on as a separate client, so that he shows as online. The
		// connection stays open until the end of the test and is closed there.
		Socket pc = new Socket("127.0.0.1", server.getPort());
		ChannelBuffer logon = new ReqLogon(1, "bob@utu", "", "bob123").serialize();
		// readBytes copies the readable part of the serialized frame into a plain array for the
		// socket stream.
		byte[] bytes = new byte[logon.readableBytes()];
		logon.readBytes(bytes);
		pc.getOutputStream().write(bytes);
		MainActivity main = login();
		// Tab 3 is settings. Its assist screen leads to the public group display setting, where
		// position 2 is the multi-level mode; that screen finishes as soon as the choice is made.
		UTUHost.tab(main, 3).findViewById(R.id.ll_set_assist).performClick();
		Activity assist = UTUHost.next();
		assist.findViewById(R.id.ll_assist_setting_publicgroup_show).performClick();
		Activity levels = UTUHost.next();
		((ListView) levels.findViewById(R.id.lv_set_public_group_level)).performItemClick(null, 2, 2);
		assertTrue(levels.isFinishing());

		UTUHost.tab(main, 1).findViewById(R.id.contacts_public).performClick();
		// After that setting, the public directory button opens PublicGroupLevelActivity; the cast
		// fails if the choice had not been kept.
		final PublicGroupLevelActivity directory = (PublicGroupLevelActivity) UTUHost.next();
		final ListView list = (ListView) directory.findViewById(R.id.lv_publicLevelgroup);
		waitShown(directory, "Development");
		// Position 0 of the top level is Development; clicking it replaces the list and the title
		// in place rather than opening a new screen.
		list.performItemClick(null, 0, 0);
		UTUHost.idle(0);
		assertEquals("Development", text(directory, R.id.tv_title));
		// Department rows and people share this list. The instanceof check skips non-person rows
		// before the cast.
		int bob = 0;
		while (!(list.getAdapter().getItem(bob) instanceof PersonInfo)
				|| !"Bob Baker".equals(((PersonInfo) list.getAdapter().getItem(bob)).UserName)) {
			bob++;
		}
		final int row = bob;
		assertTrue(UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The row view is rebuilt on each poll, so the icon reflects the latest online
				// state until bob's PC logon is seen.
				View v = list.getAdapter().getView(row, null, list);
				ImageView state = (ImageView) v.findViewById(R.id.iv_onlinestate);
				return shadowOf(state.getDrawable()).getCreatedFromResId() == R.drawable.contact_sign_online;
			}
		}));
		// Inside Development, position 0 is the Mobile Team sub-department, whose first person is
		// Dave.
		list.performItemClick(null, 0, 0);
		UTUHost.idle(0);
		assertEquals("Mobile Team", text(directory, R.id.tv_title));
		assertEquals("Dave Dawson", ((PersonInfo) list.getAdapter().getItem(0)).UserName);
		pc.close();
	}

	@Test
	public void newGroupGetsAPersonFromTheirDetailsAndTheContactsTabShowsIt() {
		MainActivity main = login();
		// Selects the contacts tab first; the title edit button is then reached through the main
		// activity.
		UTUHost.tab(main, 1);
		main.findViewById(R.id.imgbtn_contact_title_edit).performClick();
		Activity edit = UTUHost.next();
		edit.findViewById(R.id.ll_private_group_create).performClick();
		Activity name = UTUHost.next();
		((EditText) name.findViewById(R.id.et_private_group_edit)).setText("Friends");
		name.findViewById(R.id.rl_private_group_listitem_ok).performClick();
		// The naming screen's result must reach the edit screen before the new group "Friends" can
		// appear there.
		returnTo(edit, name);
		waitShown(edit, "Friends");
		edit.findViewById(R.id.ll_private_group_edit_back).performClick();

		Intent bob = new Intent(main, UserInfoActivity.class).putExtra("userId", "bob@utu");
		Activity details = Robolectric.buildActivity(UserInfoActivity.class, bob).setup().get();
		details.findViewById(R.id.btn_userinfo_addcontact).performClick();
		Activity choose = UTUHost.next();
		ListView groups = (ListView) choose.findViewById(R.id.lv_private_group);
		groups.performItemClick(null, row(groups, "Friends"), 0);
		// Once the chosen group is relayed, the details screen shows the change-group button in
		// place of the add-contact button.
		returnTo(details, choose);
		assertEquals(View.VISIBLE, details.findViewById(R.id.btn_userinfo_changegroup).getVisibility());

		// The contacts tab is fetched again so the assertions read its current list.
		final Activity contacts = UTUHost.tab(main, 1);
		assertTrue(UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return myContacts(contacts).contains("Friends: Bob Baker");
			}
		}));
		// Index 0 assumes "Friends" is alice's first private group on the server; the members list
		// prints as "[bob@utu]".
		assertEquals("[bob@utu]", server.getStore().getPrivateGroups("alice@utu").get(0).members.toString());
	}

	@Test
	public void aGroupIsRenamedThenDeletedItsPeopleFallingBackToTheDefaultGroup() {
		// The private group is seeded on the server before login, so alice's contacts arrive with
		// it.
		Store.PrivateGroup friends = new Store.PrivateGroup();
		friends.id = "g-1";
		friends.name = "Friends";
		friends.members.add("bob@utu");
		List<Store.PrivateGroup> groups = new ArrayList<Store.PrivateGroup>();
		groups.add(friends);
		server.getStore().setPrivateGroups("alice@utu", groups);
		MainActivity main = login();
		final Activity contacts = UTUHost.tab(main, 1);
		assertTrue(UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return myContacts(contacts).contains("Friends: Bob Baker");
			}
		}));
		main.findViewById(R.id.imgbtn_contact_title_edit).performClick();
		Activity edit = UTUHost.next();
		ListView list = (ListView) edit.findViewById(R.id.lv_private_group);
		// The row is clicked before its edit icon is used, and the icon is then taken from a
		// freshly built row view.
		list.performItemClick(null, row(list, "Friends"), 0);
		UTUHost.idle(0);
		list.getAdapter().getView(row(list, "Friends"), null, list).findViewById(R.id.imgv_private_group_listitem_edit).performClick();
		Activity name = UTUHost.next();
		((EditText) name.findViewById(R.id.et_private_group_edit)).setText("Team");
		name.findViewById(R.id.rl_private_group_listitem_ok).performClick();
		returnTo(edit, name);
		waitShown(edit, "Team");
		// The rename must have reached the server store, not only the screen.
		assertEquals("Team", server.getStore().getPrivateGroups("alice@utu").get(0).name);

		// The delete icon opens a confirmation screen whose OK result goes back to the edit screen
		// through returnTo.
		list.getAdapter().getView(row(list, "Team"), null, list).findViewById(R.id.imgv_private_group_listitem_delete).performClick();
		Activity sure = UTUHost.next();
		sure.findViewById(R.id.rl_dialog_ok).performClick();
		returnTo(edit, sure);
		assertTrue(UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// After the deletion, the first private group in the store is expected to be the
				// default group.
				return server.getStore().getPrivateGroups("alice@utu").get(0).id.equals(ContactHandlers.DEFAULT_GROUP);
			}
		}));
		edit.findViewById(R.id.ll_private_group_edit_back).performClick();
		final Activity after = UTUHost.tab(main, 1);
		assertTrue(UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The deleted group must be gone from the contacts tab while Bob is still listed,
				// now under another group.
				return !myContacts(after).contains("Team") && myContacts(after).contains("Bob Baker");
			}
		}));
	}
}
