/*
 * Runs the group-chat flows through real screens. Alice is logged in on the app, and the other
 * users are GroupPeer clients connected to the same test server. The flows are creating groups
 * from two places, listing and searching them, renaming and adding members, members leaving, the
 * manager dissolving a group, document discussions, and refusing to create a group offline.
 * Helpers either drive the screens or seed a group straight into the server Store and alice's
 * ChatData, so a test can start from an existing group. Tests read a peer's received payload for a
 * given code with last and decode it with ContractBase or a tuple getInstance. The result a
 * finished screen set is delivered with back before the starting screen is checked.
 */
package com.galnovex.u8.ece.utu.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.UTUHost;

import com.galnovex.u8.ece.utu.ChatViewHandler.ChatDiscussHandlerInfo;
import com.galnovex.u8.ece.utu.ChatViewHandler.ChatDocDiscussHandlerInfo;
import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.UTUTestBase;
import com.galnovex.u8.ece.utu.activity.ChatDocInfoActivity;
import com.galnovex.u8.ece.utu.activity.ChatFormActivity;
import com.galnovex.u8.ece.utu.activity.DiscussionGroupActivity;
import com.galnovex.u8.ece.utu.activity.MainActivity;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.common.Contracts.ChatMsgContact;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.ChatInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupIDContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupMemberChanageContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupTypeEnum;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.VoucherInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple1;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple2;
import com.galnovex.u8.ece.utu.stubs.server.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

public class GroupJobsTest extends UTUTestBase {
	/**
	 * Set by alice, or directly by the offline test. The store helpers read it, so alice must run
	 * before them.
	 */
	private UTUApplication app;
	/**
	 * Each peer made by peer is kept here so closePeers can close it after every test, pass or
	 * fail.
	 */
	private final ArrayList<GroupPeer> peers = new ArrayList<GroupPeer>();

	@After
	public void closePeers() {
		for (GroupPeer p : peers) {
			p.close();
		}
	}

	/** Alice logs in through the real screens; once the app has her user id, her company directory is in its local store. */
	private MainActivity alice() {
		MainActivity main = loginAs("alice", "alice123");
		app = (UTUApplication) RuntimeEnvironment.getApplication();
		// Polls until the client reports alice as the current user and carol's person record is in
		// ChatData. Tests that pick or show members run only after both hold.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.getClient() != null && "alice@utu".equals(app.getClient().getCurrentUserID())
						&& new ChatData(app).getPersonInfo("carol@utu") != null;
			}
		});
		return main;
	}

	private GroupPeer peer(String code) {
		// Each peer logs in with its code as user and the code plus 123 as password, on the test
		// server's port. For example, peer("bob") uses bob and bob123.
		GroupPeer p = new GroupPeer(code, code + "123", server.getPort());
		peers.add(p);
		return p;
	}

	/** A group on the server and in alice's store, as after its creation. */
	private ChatFormActivity givenGroupChat(String name, String manager, String... members) {
		VoucherInfoContract v = givenGroup(name, manager, members);
		// Writing the same group into alice's store with no last message lets its chat screen open
		// as for an existing group.
		new ChatData(app).insertDisChatInfo(v, null);
		return groupChat(v.GouopID.UID, name);
	}

	/** A group on the server; what alice's store keeps of it. */
	private VoucherInfoContract givenGroup(String name, String manager, String... members) {
		Store.Group g = new Store.Group();
		// The server id is g- followed by the name, so Team becomes g-Team, the id the tests look
		// up. The manager is both super manager and creator.
		g.uid = "g-" + name;
		g.name = name;
		g.superManager = g.createBy = manager;
		g.members.addAll(Arrays.asList(members));
		server.getStore().putGroup(g);
		VoucherInfoContract v = new VoucherInfoContract();
		v.GouopID = new GroupIDContract();
		v.GouopID.UID = g.uid;
		v.GouopID.Name = name;
		v.GouopID.GroupType = GroupTypeEnum.Normal;
		// The member list is copied from the server group, so later changes to one do not show in
		// the other.
		v.Users = new ArrayList<String>(g.members);
		v.SuperManager = manager;
		return v;
	}

	private ChatFormActivity groupChat(String uid, String name) {
		Intent intent = new Intent(app, ChatFormActivity.class);
		intent.putExtra("chatview", new ChatDiscussHandlerInfo(uid, name));
		// Builds the chat screen directly, with a ChatDiscussHandlerInfo under the chatview extra;
		// setup creates, starts and resumes it.
		return Robolectric.buildActivity(ChatFormActivity.class, intent).setup().get();
	}

	/** Exit, then "switch account": the app logs off and shows the login screen. */
	private Activity logOff(MainActivity main) {
		// Waits until the server sees alice offline, so anything done after logOff returns happens
		// while she is away.
		Activity login = UTUHost.switchAccount(main);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !server.isOnline("alice@utu");
			}
		});
		return login;
	}

	/** How many times the chat shows that a member left the group. */
	private static int leaveNotices(Activity chat, String group) {
		// Counts by splitting the screen text on the group's leave notice. Pattern.quote keeps
		// regex characters in the notice literal, and limit -1 keeps trailing empty parts, so a
		// notice at the very end still counts. For example, text a N b N splits into three parts,
		// giving 2.
		String[] parts = UTUHost.screen(chat).split(java.util.regex.Pattern.quote(chat.getString(R.string.SysMsgExitGroup, group)), -1);
		return parts.length - 1;
	}

	/** Hands the result the finished screen set to the screen that started it. */
	private static void back(Activity from, Activity to) {
		// The starting screen matches the result to the intent that started the finished screen;
		// idle then lets it act on the result.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		UTUHost.idle(0);
	}

	private static void waitFor(Callable<Boolean> done) {
		assertTrue(UTUHost.waitFor(done));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** In the person picker: searches each name, ticks the one found and confirms. */
	private static void pick(Activity chooser, String... names) {
		// Clicking the search box opens a separate search screen, which UTUHost.next returns.
		chooser.findViewById(R.id.contacts_list_fragment_search).findViewById(R.id.edt_search).performClick();
		Activity search = UTUHost.next();
		for (String name : names) {
			((EditText) search.findViewById(R.id.edt_search)).setText(name);
			// Each name is typed and the first result ticked, so each name must put the wanted
			// person first in the results.
			shadowOf((ListView) search.findViewById(R.id.lv_search_result)).performItemClick(0);
		}
		// Cancel closes the search, and back hands its result to the picker.
		search.findViewById(R.id.btn_search_cancel).performClick();
		back(search, chooser);
	}

	private static ChatMsgContact lastMessage(GroupPeer p) throws InterruptedException {
		// Reads the peer's payload for code 105 as a chat message, the same code a peer uses to
		// send one.
		return ContractBase.getInstance(ChatMsgContact.class, p.last(105));
	}

	@Test
	public void aGroupCreatedFromTheGroupListCarriesMessagesBetweenAllThree() throws Exception {
		alice();
		GroupPeer bob = peer("bob");
		GroupPeer carol = peer("carol");
		DiscussionGroupActivity list = Robolectric.buildActivity(DiscussionGroupActivity.class).setup().get();
		list.findViewById(R.id.imgv_dis_group_add).performClick();
		Activity chooser = UTUHost.next();
		// The add button opens the picker. Handing the picker's result back to the group list
		// makes the new group's chat the next screen.
		pick(chooser, "Bob", "Carol");
		back(chooser, list);
		final Activity chat = UTUHost.next();

		// The chat's intent carries the group id in its chatview extra. The server must list alice
		// first, then the two picked members.
		Store.Group g = server.getStore().findGroup(((ChatDiscussHandlerInfo) chat.getIntent().getSerializableExtra("chatview")).getChatID());
		assertEquals(Arrays.asList("alice@utu", "bob@utu", "carol@utu"), new ArrayList<String>(g.members));
		((EditText) chat.findViewById(R.id.ed_sendText)).setText("Hello both");
		// Sending must reach both peers as code 105 payloads.
		chat.findViewById(R.id.ib_send).performClick();
		assertEquals("Hello both", lastMessage(bob).Text);
		assertEquals("Hello both", lastMessage(carol).Text);

		ChatMsgContact reply = new ChatMsgContact();
		reply.UID = "m-bob-1";
		// Both ChatID and GroupID.UID name the group.
		reply.ChatID = g.uid;
		reply.GroupID = new GroupIDContract();
		reply.GroupID.UID = g.uid;
		reply.Text = "Hi from Bob";
		// Clearing carol's pushes first keeps the earlier Hello both message from satisfying the
		// next check.
		carol.pushes.clear();
		bob.send(105, reply);
		assertEquals("Hi from Bob", lastMessage(carol).Text);
		// The reply must also appear on alice's open chat screen.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return UTUHost.screen(chat).contains("Hi from Bob");
			}
		});
	}

	@Test
	public void aGroupCreatedFromTheMessageTabOpensItsChat() {
		MainActivity main = alice();
		Activity msgTab = UTUHost.tab(main, 0);
		// The message tab's title edit button also opens the person picker. Its result goes back
		// to the main screen, and the new chat is the next screen.
		main.findViewById(R.id.imgbtn_msg_title_edit).performClick();
		Activity chooser = UTUHost.next();
		pick(chooser, "Bob", "Carol");
		back(chooser, main);
		Activity chat = UTUHost.next();

		String uid = ((ChatDiscussHandlerInfo) chat.getIntent().getSerializableExtra("chatview")).getChatID();
		Store.Group g = server.getStore().findGroup(uid);
		assertEquals(Arrays.asList("alice@utu", "bob@utu", "carol@utu"), new ArrayList<String>(g.members));
		// Alice, as creator, becomes super manager, and the chat title shows the generic
		// discussion-group text.
		assertEquals("alice@utu", g.superManager);
		assertEquals(chat.getString(R.string.discuss_group), text(chat, R.id.tv_title));
	}

	@Test
	public void theGroupListShowsTheGroupAndItsSearchFindsItByName() {
		alice();
		// The chat screen is finished at once; only the stored group matters here.
		givenGroupChat("Project Phoenix", "alice@utu", "alice@utu", "bob@utu").finish();
		VoucherInfoContract noMembers = givenGroup("Orbit", "bob@utu", "alice@utu", "bob@utu");
		// Orbit is stored with null Users, which the wait below expects to become the server's two
		// members.
		noMembers.Users = null;
		final ChatData chatData = new ChatData(app);
		chatData.insertDisChatInfo(noMembers, null);
		final DiscussionGroupActivity list = Robolectric.buildActivity(DiscussionGroupActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return UTUHost.screen(list).contains("Project Phoenix");
			}
		});
		// the list asks the server for the members that the store lacks
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return chatData.getChatInfo("g-Orbit").Users.size() == 2;
			}
		});

		// The search filters as text is set. Lowercase phoe matches Project Phoenix by part of its
		// name; zebra matches nothing and the no-result text shows.
		list.findViewById(R.id.discussion_search).performClick();
		Activity search = UTUHost.next();
		ListView results = (ListView) search.findViewById(R.id.lv_search_result);
		((EditText) search.findViewById(R.id.edt_search)).setText("phoe");
		assertEquals(1, results.getCount());
		assertEquals("Project Phoenix", ((ChatInfoContract) results.getItemAtPosition(0)).ChatName);
		((EditText) search.findViewById(R.id.edt_search)).setText("zebra");
		assertEquals(0, results.getCount());
		assertTrue(UTUHost.screen(search).contains(search.getString(R.string.noSearchResult)));
	}

	@Test
	public void theInfoScreenShowsMembersRenamesForEveryoneAndAddsAMember() throws Exception {
		alice();
		GroupPeer bob = peer("bob");
		ChatFormActivity chat = givenGroupChat("Team", "alice@utu", "alice@utu", "bob@utu");
		chat.findViewById(R.id.ib_groupinfo).performClick();
		final Activity info = UTUHost.next();
		final AdapterView<?> members = (AdapterView<?>) info.findViewById(R.id.lv_userlist);
		// The member list holds one entry more than the members. The entry at position 2, after
		// alice and bob, opens the person picker below.
		assertEquals(3, members.getCount());
		assertTrue(UTUHost.screen(info).contains("Bob Baker"));

		// Renaming uses its own screen. Once its result is handed back, the info screen shows the
		// new name, and bob gets a code 313 tuple of two strings whose first is that name.
		info.findViewById(R.id.iv_editDisName).performClick();
		Activity rename = UTUHost.next();
		((EditText) rename.findViewById(R.id.edt_chatName)).setText("Dream Team");
		rename.findViewById(R.id.btn_sure).performClick();
		back(rename, info);
		assertEquals("Dream Team", text(info, R.id.tv_DisName));
		UTUTuple2<?, ?> renamed = UTUTuple2.getInstance(bob.last(313), String.class, String.class);
		assertEquals("Dream Team", renamed.Item1);
		assertEquals("Dream Team", server.getStore().findGroup("g-Team").name);

		// Adding carol raises the count from 3 to 4, and bob gets a code 308 member change listing
		// her in AddUsers.
		members.performItemClick(null, 2, 0);
		Activity chooser = UTUHost.next();
		pick(chooser, "Carol");
		back(chooser, info);
		assertEquals(4, members.getCount());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return UTUHost.screen(info).contains("Carol Clark");
			}
		});
		GroupMemberChanageContract added = ContractBase.getInstance(GroupMemberChanageContract.class, bob.last(308));
		assertEquals(Arrays.asList("carol@utu"), added.AddUsers);
		assertTrue(server.getStore().findGroup("g-Team").members.contains("carol@utu"));

		// Passing the finished info screen's result to the chat updates the chat's title to the
		// new name.
		info.finish();
		back(info, chat);
		assertEquals("Dream Team", text(chat, R.id.tv_title));
	}

	@Test
	public void whenAMemberLeavesTheOthersSeeItAndTheLeaversChatCloses() throws Exception {
		MainActivity main = alice();
		GroupPeer bob = peer("bob");
		GroupPeer carol = peer("carol");
		GroupPeer dave = peer("dave");
		givenGroupChat("Team", "bob@utu", "alice@utu", "bob@utu", "carol@utu", "dave@utu").finish();
		// Only the UID is set; the peers send it in a one-item tuple under code 307.
		GroupIDContract team = new GroupIDContract();
		team.UID = "g-Team";
		// Alice logs off before dave leaves, so his leave notice must reach her after she logs in
		// again.
		Activity login = logOff(main);
		dave.send(307, new UTUTuple1<GroupIDContract>(team));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !server.getStore().findGroup("g-Team").members.contains("dave@utu");
			}
		});
		UTUHost.login(login, serverAddress(), "alice", "alice123");
		final ChatFormActivity chat = groupChat("g-Team", "Team");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Exactly one notice, for dave, is expected at this point.
				return leaveNotices(chat, "Team") == 1;
			}
		});

		chat.findViewById(R.id.ib_groupinfo).performClick();
		Activity info = UTUHost.next();
		final AdapterView<?> members = (AdapterView<?>) info.findViewById(R.id.lv_userlist);
		// Three members remain after dave left; with the extra entry that gives 4.
		assertEquals(4, members.getCount());

		carol.send(307, new UTUTuple1<GroupIDContract>(team));
		// Carol leaving while alice watches must drop the count to 3 and add a second notice.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return members.getCount() == 3 && leaveNotices(chat, "Team") == 2;
			}
		});
		assertFalse(UTUHost.screen(info).contains("Carol Clark"));

		// Bob manages this group, so alice's button offers leaving rather than dissolving.
		assertEquals(info.getString(R.string.outGroup), text(info, R.id.btn_out));
		// Clearing bob's pushes makes sure the 308 payload read below is alice's own removal.
		bob.pushes.clear();
		info.findViewById(R.id.btn_out).performClick();
		GroupMemberChanageContract left = ContractBase.getInstance(GroupMemberChanageContract.class, bob.last(308));
		assertEquals(Arrays.asList("alice@utu"), left.RemoveUsers);
		final Activity leaving = info;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return leaving.isFinishing();
			}
		});
		// The info screen's result makes the chat close too; on the server only bob remains.
		back(info, chat);
		assertTrue(chat.isFinishing());
		assertEquals(Arrays.asList("bob@utu"), new ArrayList<String>(server.getStore().findGroup("g-Team").members));
	}

	@Test
	public void theManagerDissolvesTheGroupAndTheMembersAreTold() throws Exception {
		alice();
		GroupPeer bob = peer("bob");
		ChatFormActivity chat = givenGroupChat("Team", "alice@utu", "alice@utu", "bob@utu");
		chat.findViewById(R.id.ib_groupinfo).performClick();
		final Activity info = UTUHost.next();
		// Polls until the button offers dissolving, which shows the screen treats alice as
		// manager.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(info, R.id.btn_out).equals(info.getString(R.string.dissolveGroup));
			}
		});

		info.findViewById(R.id.btn_out).performClick();
		// The positive button confirms. Bob is then told with a code 319 payload holding the group
		// id, and the server no longer finds the group.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		UTUHost.idle(0);
		GroupIDContract told = ContractBase.getInstance(GroupIDContract.class, bob.last(319));
		assertEquals("g-Team", told.UID);
		assertNull(server.getStore().findGroup("g-Team"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return info.isFinishing();
			}
		});
		back(info, chat);
		assertTrue(chat.isFinishing());
	}

	@Test
	public void aDocumentDiscussionOpensItsDocumentsContent() {
		alice();
		Intent intent = new Intent(app, ChatDocInfoActivity.class);
		// The document id travels as a plain string under the chatdocinfo extra.
		intent.putExtra("chatdocinfo", "d-0001");
		Activity doc = Robolectric.buildActivity(ChatDocInfoActivity.class, intent).setup().get();
		doc.findViewById(R.id.btn_detial).performClick();
		Activity detail = UTUHost.next();
		final WebView web = (WebView) detail.findViewById(R.id.wv_docInfo);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The detail screen fills its WebView with loadDataWithBaseURL. The test waits for
				// that call, then checks the loaded data holds a line of the document.
				return shadowOf(web).getLastLoadDataWithBaseURL() != null;
			}
		});
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("10 x Widget at 120.00"));
	}

	@Test
	public void aDocumentDiscussionKeepsItsLastMessageWhenItsDocumentIsFetched() {
		alice();
		VoucherInfoContract v = new VoucherInfoContract();
		v.GouopID = new GroupIDContract();
		v.GouopID.UID = "d-0001";
		v.GouopID.Name = "SO-1001";
		v.Code = "SO-1001";
		final ChatData chatData = new ChatData(app);
		// The discussion is stored under its document code with a last message. Opening its chat
		// fetches the document, which renames the entry, and the last message must survive that
		// update.
		chatData.insertDisChatInfo(v, "See you there");
		Intent intent = new Intent(app, ChatFormActivity.class);
		intent.putExtra("chatview", new ChatDocDiscussHandlerInfo("d-0001", "SO-1001"));
		Robolectric.buildActivity(ChatFormActivity.class, intent).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Sales order SO-1001".equals(chatData.getChatInfo("d-0001").ChatName);
			}
		});
		assertEquals("See you there", chatData.getChatInfo("d-0001").LastMessage);
	}

	@Test
	public void creatingAGroupOfflineIsRefusedWithTheCodesMessage() {
		// With no login, the add button must show the offline toast and start no screen.
		app = (UTUApplication) RuntimeEnvironment.getApplication();
		DiscussionGroupActivity list = Robolectric.buildActivity(DiscussionGroupActivity.class).setup().get();
		list.findViewById(R.id.imgv_dis_group_add).performClick();

		assertEquals(list.getString(R.string.offlineToCreateDiscussion), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
