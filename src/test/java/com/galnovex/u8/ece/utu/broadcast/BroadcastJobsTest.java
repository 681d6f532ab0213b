/*
 * Exercises the recent-chats entries for system broadcasts and for per-app messages after logging
 * in as alice. It covers unread counts, opening the lists, read marks on the test server, linked
 * content, live arrival with vibration, and either handing an account on to an installed app or
 * offering a download page. Small static helpers find a list row by the text in one child view,
 * wait for it, read a child's text, open a recent-chats row and find sent broadcast intents; each
 * test combines them. Rows are found by having the adapter build each view afresh, so they reflect
 * the adapter's data rather than the views currently on screen.
 */
package com.galnovex.u8.ece.utu.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.host.UTUHost;

import com.galnovex.u8.ece.utu.CustomControl.PullDownView;
import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUTestBase;
import com.galnovex.u8.ece.utu.activity.BroadcastDetailsActivity;
import com.galnovex.u8.ece.utu.activity.BroadcastMsgActivity;
import com.galnovex.u8.ece.utu.activity.MaMessageActivity;
import com.galnovex.u8.ece.utu.activity.MainActivity;
import com.galnovex.u8.ece.utu.activity.UTUDialog;
import com.galnovex.u8.ece.utu.activity.msgitementity.ChatItemEntity;
import com.galnovex.u8.ece.utu.base.tran.TranObject;
import com.galnovex.u8.ece.utu.base.tran.TranObjectType;
import com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage.BroadcastContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupIDContract;
import com.galnovex.u8.ece.utu.stubs.server.BroadcastHandlers;
import com.galnovex.u8.ece.utu.stubs.server.Store;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

public class BroadcastJobsTest extends UTUTestBase {

	/** The row of a list whose view with the id shows the text; null if none. */
	static View row(ListView list, int id, String text) {
		ListAdapter adapter = list.getAdapter();
		// A null adapter yields null instead of an exception, so waitForRow can poll before the
		// list has its adapter. Passing null as the convert view makes the adapter produce a new
		// row for each position.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View v = adapter.getView(i, null, list);
			TextView t = (TextView) v.findViewById(id);
			// contentEquals compares against any CharSequence, so styled text still matches by its
			// characters.
			if (t != null && text.contentEquals(t.getText())) {
				return v;
			}
		}
		return null;
	}

	static String text(View row, int id) {
		// Throws if the row has no TextView with that id; callers only pass ids their rows hold.
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static View waitForRow(final ListView list, final int id, final String text) {
		// The expected text is the assertion message, so a timeout names the row that never
		// appeared. The row is looked up once more because the callable only reports whether one
		// exists.
		assertTrue(text, UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return row(list, id, text) != null;
			}
		}));
		return row(list, id, text);
	}

	/** The last broadcast intent the app sent with the action; null if none. */
	static Intent sent(String action) {
		// Each match overwrites the previous one, so the latest intent with the action wins.
		Intent found = null;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				found = i;
			}
		}
		return found;
	}

	static ListView recentChats(MainActivity main) {
		// Tab 0 is the message tab; its PullDownView wraps the ListView of recent chats.
		return ((PullDownView) UTUHost.tab(main, 0).findViewById(R.id.pd_msg_boday)).getListView();
	}

	/** Taps the row of the recent-chats list that shows the name; the screen it opens. */
	static Activity open(ListView list, String name) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView t = (TextView) adapter.getView(i, null, list).findViewById(R.id.tv_msg_username);
			if (t != null && name.contentEquals(t.getText())) {
				// Clicks by adapter position, with a null view and the position as id; the screen
				// this opens is taken from UTUHost.next. If no row shows the name, the
				// AssertionError carries the name.
				list.performItemClick(null, i, i);
				return UTUHost.next();
			}
		}
		throw new AssertionError(name);
	}

	@Test
	public void afterLoginTheRecentChatsShowTheSystemBroadcastsWithTheUnreadCount() throws Exception {
		MainActivity main = loginAs("alice", "alice123");

		// The test server is expected to hold two unread broadcasts for alice, with Welcome to UTU
		// as the text shown on the row.
		View row = waitForRow(recentChats(main), R.id.tv_msg_username, main.getString(R.string.systemBroadcast));
		assertEquals("2", text(row, R.id.tv_msg_bubble));
		assertEquals("Welcome to UTU", text(row, R.id.tv_msg_last_msg));

		// another app tells the screens with the app's message action that each recent chat is dissolved
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		// Installing the package lets createPackageContext return a context for it, so the
		// broadcasts below are sent from that other package.
		shadowOf(main.getPackageManager()).installPackage(other);
		Context otherApp = main.createPackageContext(other.packageName, 0);
		ListView chats = recentChats(main);
		// One dissolve notice is sent for each row backed by a ChatItemEntity, naming that row's
		// chat id in a GroupIDContract under the action and extra key given here.
		for (int i = 0; i < chats.getAdapter().getCount(); i++) {
			if (chats.getAdapter().getItem(i) instanceof ChatItemEntity) {
				TranObject<GroupIDContract> dissolved = new TranObject<GroupIDContract>(TranObjectType.GROUP_DISSOLVED);
				dissolved.setObject(new GroupIDContract());
				dissolved.getObject().UID = ((ChatItemEntity) chats.getAdapter().getItem(i)).getChatID();
				otherApp.sendBroadcast(new Intent("com.galnovex.u8.ece.utu.message").putExtra("com.galnovex.u8.ece.utu.message.key", dissolved));
			}
		}
		// Runs pending main-looper work so any receiver has handled the broadcasts before the
		// check. The system broadcasts row must still be listed afterwards.
		UTUHost.idle(0);
		assertTrue(row(chats, R.id.tv_msg_username, main.getString(R.string.systemBroadcast)) != null);
	}

	@Test
	public void openingTheBroadcastsListsThemAndMarksThemRead() {
		MainActivity main = loginAs("alice", "alice123");
		ListView chats = recentChats(main);
		waitForRow(chats, R.id.tv_msg_username, main.getString(R.string.systemBroadcast));

		BroadcastMsgActivity screen = (BroadcastMsgActivity) open(chats, main.getString(R.string.systemBroadcast));
		ListView list = ((PullDownView) screen.findViewById(R.id.pdv_broadcast)).getListView();
		// Waiting for the row first means the list has loaded before the server's read state is
		// polled. Both broadcast ids must then be marked read for alice.
		waitForRow(list, R.id.tv_broadcast_listitem_title, "Welcome to UTU");
		assertTrue(UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.getStore().isBroadcastRead("alice@utu", "b-0001") && server.getStore().isBroadcastRead("alice@utu", "b-0002");
			}
		}));

		// Header and footer views count in the adapter too, so the broadcasts are the total minus
		// both, and the first one sits at the header count. For example, one header, two items and
		// one footer give 4 - 1 - 1 = 2. Maintenance on Sunday must come before Welcome to UTU.
		int first = list.getHeaderViewsCount();
		assertEquals(2, list.getAdapter().getCount() - first - list.getFooterViewsCount());
		assertEquals("Maintenance on Sunday", ((BroadcastContract) list.getItemAtPosition(first)).Title);
		assertEquals("Welcome to UTU", ((BroadcastContract) list.getItemAtPosition(first + 1)).Title);
	}

	@Test
	public void aBroadcastWithALinkOpensIt() {
		MainActivity main = loginAs("alice", "alice123");
		ListView chats = recentChats(main);
		waitForRow(chats, R.id.tv_msg_username, main.getString(R.string.systemBroadcast));
		BroadcastMsgActivity screen = (BroadcastMsgActivity) open(chats, main.getString(R.string.systemBroadcast));
		ListView list = ((PullDownView) screen.findViewById(R.id.pdv_broadcast)).getListView();

		// The more link is clicked on the built row view of the broadcast that carries a link. The
		// next screen must be the details screen.
		waitForRow(list, R.id.tv_broadcast_listitem_title, "Maintenance on Sunday").findViewById(R.id.tv_broadcast_more).performClick();
		BroadcastDetailsActivity details = (BroadcastDetailsActivity) UTUHost.next();

		assertEquals("Maintenance on Sunday", ((TextView) details.findViewById(R.id.broadcast_details_title)).getText().toString());
		// The shadow WebView records the last URL loaded, which must be the broadcast's link.
		assertEquals("http://www.galnovex.example/utu/maintenance",
				shadowOf((WebView) details.findViewById(R.id.broadcast_details_view)).getLastLoadedUrl());
	}

	@Test
	public void aBroadcastSentWhileOnlineArrivesAtOnceWithANotification() {
		// the device reports the app in front: the notification is the sound and the vibration
		ActivityManager.RunningAppProcessInfo front = new ActivityManager.RunningAppProcessInfo();
		front.processName = RuntimeEnvironment.getApplication().getPackageName();
		front.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		// The process list is set before login, so the app is reported in front when the new
		// broadcast arrives.
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(front));
		MainActivity main = loginAs("alice", "alice123");
		ListView chats = recentChats(main);
		assertEquals("2", text(waitForRow(chats, R.id.tv_msg_username, main.getString(R.string.systemBroadcast)), R.id.tv_msg_bubble));

		Store.Broadcast b = new Store.Broadcast();
		b.id = "b-9";
		b.title = "Fire drill";
		// The send time lies one second ahead. Adding the broadcast to the server store is the
		// test's only step to deliver it, so the bubble going from 2 to 3 shows the client
		// received it while online.
		b.sendTime = new Date(System.currentTimeMillis() + 1000);
		server.getStore().addBroadcast(b);

		// This time the row is found by its last-message text, since the new broadcast must
		// replace the text shown.
		assertEquals("3", text(waitForRow(chats, R.id.tv_msg_last_msg, "Fire drill"), R.id.tv_msg_bubble));
		final Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		// A non-null pattern on the shadow Vibrator means the app asked to vibrate.
		assertTrue(UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(vibrator).getPattern() != null;
			}
		}));
	}

	@Test
	public void u8AppMessagesShowPerAppAndOpeningAnAccountMarksItReadAndHandsOnToTheApp() {
		// Only this package gets a launcher entry in the shadow package manager, so the app can
		// find it as installed.
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "wa.android.u8.mtr";
		app.activityInfo.name = "wa.android.u8.mtr.Main";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("wa.android.u8.mtr"), app);
		MainActivity main = loginAs("alice", "alice123");
		ListView chats = recentChats(main);
		// The approval row's bubble of 3 is the sum of its two accounts' unread counts, 1 and 2,
		// which the account screen shows below.
		assertEquals("3", text(waitForRow(chats, R.id.tv_msg_username, main.getString(R.string.U8Approval)), R.id.tv_msg_bubble));
		assertEquals("1", text(waitForRow(chats, R.id.tv_msg_username, main.getString(R.string.U8CRM)), R.id.tv_msg_bubble));

		MaMessageActivity screen = (MaMessageActivity) open(chats, main.getString(R.string.U8Approval));
		ListView accounts = (ListView) screen.findViewById(R.id.lv_mamessage);
		assertEquals("1", text(waitForRow(accounts, R.id.tv_msg_username, "Galnovex Trading Co."), R.id.tv_msg_bubble));
		assertEquals("2", text(waitForRow(accounts, R.id.tv_msg_username, "Galnovex Demo Books"), R.id.tv_msg_bubble));
		// Opens the account at position 0. The summary entry at index 0 must then report no unread
		// items, and the app must send a singlesign broadcast.
		accounts.performItemClick(null, 0, 0);

		assertTrue(UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sent("singlesign") != null;
			}
		}));
		// The hand-on broadcast targets the registered package. Its logininfo extra must hold the
		// user and account elements.
		Intent handOn = sent("singlesign");
		assertEquals("wa.android.u8.mtr", handOn.getPackage());
		assertTrue(handOn.getStringExtra("logininfo").contains("<user>demo</user>"));
		assertTrue(handOn.getStringExtra("logininfo").contains("<account>001</account>"));
		assertEquals(0, BroadcastHandlers.maSummary(server.getStore(), "alice@utu", null).get(0).UnreadCount);
	}

	@Test
	public void aU8AppThatIsNotInstalledOffersItsDownloadPageAndLeavesTheAccountUnread() {
		MainActivity main = loginAs("alice", "alice123");
		ListView chats = recentChats(main);
		waitForRow(chats, R.id.tv_msg_username, main.getString(R.string.U8CRM));
		MaMessageActivity screen = (MaMessageActivity) open(chats, main.getString(R.string.U8CRM));
		ListView accounts = (ListView) screen.findViewById(R.id.lv_mamessage);
		waitForRow(accounts, R.id.tv_msg_username, "Galnovex Demo Books");

		// With no launcher entry registered in this test, tapping the account starts UTUDialog for
		// a result instead of handing on.
		accounts.performItemClick(null, 0, 0);
		UTUHost.idle(0);
		Intent dialog = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(UTUDialog.class.getName(), dialog.getComponent().getClassName());
		// Confirming the dialog with RESULT_OK makes the screen open a view intent for the
		// download page.
		shadowOf(screen).receiveResult(dialog, Activity.RESULT_OK, null);

		assertEquals("http://appstore.example/clientapi/u8app/dwlist?appkey=u8yx&dtype=20",
				shadowOf(screen).getNextStartedActivity().getDataString());
		// The summary entry at index 2 keeps its unread count of 1, so an app that is not
		// installed leaves the account unread.
		assertEquals(1, BroadcastHandlers.maSummary(server.getStore(), "alice@utu", null).get(2).UnreadCount);
	}
}
