/*
 * Drives the app's customer, supplier, U8 account and app-list screens end to end under
 * Robolectric, with each test first logging in through loginAs and then checking what a
 * server-backed screen shows and what it starts. Screens are reached by taps, and the screen each
 * tap opens is picked up with UTUHost.next or from the started-activity queue. The private helpers
 * find and tap list rows by row number, with header views skipped, and poll through
 * UTUHost.waitFor for data that arrives later. Several tests seed or read the server's stored
 * default account through server.getStore() to check both sides of a change.
 */
package com.galnovex.u8.ece.utu.u8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import stubs.host.UTUHost;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUTestBase;
import com.galnovex.u8.ece.utu.CustomControl.PullDownView;
import com.galnovex.u8.ece.utu.CustomControl.PullToRefreshExpandableListView;
import com.galnovex.u8.ece.utu.activity.AssistSettingsActivity;
import com.galnovex.u8.ece.utu.activity.MainActivity;
import com.galnovex.u8.ece.utu.activity.SetDefaultAccountActivity;
import com.galnovex.u8.ece.utu.activity.U8AccountListActivity;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.DepartmentInfo;
import com.galnovex.u8.ece.utu.contacts.activity.ClientContactActivity;
import com.galnovex.u8.ece.utu.contacts.activity.ClientListActivity;
import com.galnovex.u8.ece.utu.contacts.activity.DetailActivity;
import com.galnovex.u8.ece.utu.contacts.activity.SupplierListActivity;

/** U8 features against the server replacement: customers and suppliers, U8 accounts, the app list tab. */
public class U8FeaturesTest extends UTUTestBase {

	/** On the contacts tab, taps the group with the given name (My customers, My suppliers) once it is shown. */
	private static void openGroup(Activity contacts, int name) {
		// The expandable list sits inside the pull-to-refresh control, so the inner list is
		// fetched to read its groups and click them.
		final ExpandableListView elv = ((PullToRefreshExpandableListView) contacts.findViewById(R.id.elv_mycontacts))
				.getExpandableListView();
		final String text = contacts.getString(name);
		// A one-element array lets the anonymous Callable record the found index, because a
		// captured local cannot be assigned from inside it.
		final int[] group = {-1};
		assertTrue(UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The adapter is re-read and null-checked on every poll because the groups may not
				// be loaded yet; if two groups share the name, the later index wins.
				for (int i = 0; elv.getExpandableListAdapter() != null && i < elv.getExpandableListAdapter().getGroupCount(); i++) {
					if (text.equals(((DepartmentInfo) elv.getExpandableListAdapter().getGroup(i)).Name)) {
						group[0] = i;
					}
				}
				// The poll succeeds only once a matching group has been seen, so the assertTrue
				// fails if the group never appears.
				return group[0] >= 0;
			}
		}));
		// performItemClick takes a flat list position, so the group's packed position is converted
		// first; with groups collapsed, group 2 maps to flat position 2.
		int flat = elv.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group[0]));
		elv.performItemClick(elv.getExpandableListAdapter().getGroupView(group[0], false, null, elv), flat, 0);
	}

	/** Rows of a list, without its header and footer views. */
	private static int rows(ListView lv) {
		// For example, a count of 27 with one header and one footer gives 25 data rows.
		return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/**
	 * Waits until the data rows equal n exactly, so a list that loads past n never satisfies it.
	 */
	private static boolean waitRows(final ListView lv, final int n) {
		return UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(lv) == n;
			}
		});
	}

	/** Taps row i of a list as a person would. */
	private static void tapRow(ListView lv, int i) {
		// Adapter positions include the header views, so with one header, row 0 is adapter
		// position 1.
		int position = i + lv.getHeaderViewsCount();
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, 0);
	}

	/** The text of the view with the given id in row i of a list. */
	private static String rowText(ListView lv, int i, int id) {
		// The view is built fresh from the adapter, so it can be read for any row, including rows
		// not on screen.
		return ((TextView) lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv).findViewById(id)).getText().toString();
	}

	/**
	 * Fills in the search box, then clicks the cancel button in the same search view; the tests
	 * expect the filtered rows once this click has run.
	 */
	private static void search(Activity list, String key) {
		View search = list.findViewById(R.id.contacts_search);
		((EditText) search.findViewById(R.id.edt_search)).setText(key);
		search.findViewById(R.id.btn_search_cancel).performClick();
	}

	/**
	 * Robolectric removes the intent it returns from the started-activity queue, so each call
	 * yields a different intent, or null once none are left.
	 */
	private static Intent nextIntent() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void customersAreListedSearchedPagedAndTheirContactsCalledOrMailed() {
		// Tab 1 of the main screen holds the contacts groups that openGroup searches.
		MainActivity main = loginAs("demo@u8", "demo123");
		openGroup(UTUHost.tab(main, 1), R.string.myCustomer);
		ClientListActivity list = (ClientListActivity) UTUHost.next();
		ListView lv = ((PullDownView) list.findViewById(R.id.pd_msg_boday)).getListView();
		// The first page holds 25 customers; clicking the parent of the footer text loads the next
		// page, giving 27 rows in all.
		assertTrue(waitRows(lv, 25));
		assertEquals("Acme Trading", rowText(lv, 0, R.id.name));
		((View) list.findViewById(R.id.pulldown_footer_text).getParent()).performClick();
		assertTrue(waitRows(lv, 27));
		assertEquals("Coastal Fisheries", rowText(lv, 26, R.id.name));

		// The lower-case key still matches the two names that contain "Harbor", and the first of
		// them is opened next.
		search(list, "harbor");
		assertTrue(waitRows(lv, 2));
		assertEquals("Golden Harbor Hotel", rowText(lv, 1, R.id.name));
		tapRow(lv, 0);
		DetailActivity detail = (DetailActivity) UTUHost.next();
		assertEquals("Blue Harbor Foods", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
		ListView contacts = (ListView) detail.findViewById(R.id.lv_customerContactinfo);
		assertEquals("Ken Wu", rowText(contacts, 0, R.id.name));
		tapRow(contacts, 0);
		ClientContactActivity contact = (ClientContactActivity) UTUHost.next();
		assertEquals("Owner", ((TextView) contact.findViewById(R.id.tv_job)).getText().toString());
		assertEquals("Blue Harbor Foods", ((TextView) contact.findViewById(R.id.tv_category)).getText().toString());

		ListView info = (ListView) contact.findViewById(R.id.lv_customerContactinfo);
		assertEquals("Mobile", rowText(info, 0, R.id.tv_additioninfo_text_lb));
		// The info list is not under a header-aware helper here, so adapter position 0 is the
		// Mobile row and the tap is expected to start a direct call.
		info.getAdapter().getView(0, null, info).findViewById(R.id.ll_additioninfo_tel).performClick();
		Intent call = nextIntent();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:139-0000-0003", call.getDataString());
		// Row 2 of the same info list is the e-mail entry, and its message icon starts a mailto
		// send.
		info.getAdapter().getView(2, null, info).findViewById(R.id.imgv_additioninfo_msg).performClick();
		Intent mail = nextIntent();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:ken@blueharbor.example", mail.getDataString());
	}

	@Test
	public void suppliersAreListedSearchedAndTheirContactsMailed() {
		MainActivity main = loginAs("demo@u8", "demo123");
		openGroup(UTUHost.tab(main, 1), R.string.mySuppler);
		SupplierListActivity list = (SupplierListActivity) UTUHost.next();
		ListView lv = ((PullDownView) list.findViewById(R.id.pd_msg_boday)).getListView();
		assertTrue(waitRows(lv, 3));
		// The upper-case key narrows the 3 suppliers to 1, so matching does not depend on case.
		search(list, "HARBOR");
		assertTrue(waitRows(lv, 1));
		tapRow(lv, 0);
		DetailActivity detail = (DetailActivity) UTUHost.next();
		// The detail screen is shared with customers, and the supplier caption shows which kind of
		// record it shows.
		assertEquals(detail.getString(R.string.supplerInfo), ((TextView) detail.findViewById(R.id.tv_customerInfo)).getText().toString());
		assertEquals("Harbor Packaging", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
		tapRow((ListView) detail.findViewById(R.id.lv_customerContactinfo), 0);
		ClientContactActivity contact = (ClientContactActivity) UTUHost.next();
		assertEquals("Tom Brown", ((TextView) contact.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("Harbor Packaging", ((TextView) contact.findViewById(R.id.tv_category)).getText().toString());
		ListView info = (ListView) contact.findViewById(R.id.lv_customerContactinfo);
		assertEquals("E-mail", rowText(info, 2, R.id.tv_additioninfo_text_lb));
		// Tapping the phone area of the e-mail row starts a mailto intent.
		info.getAdapter().getView(2, null, info).findViewById(R.id.ll_additioninfo_tel).performClick();
		assertEquals("mailto:tom.brown@harborpack.example", nextIntent().getDataString());
	}

	@Test
	public void aUserWithoutTheFunctionRightIsToldSo() {
		MainActivity main = loginAs("erin@u8", "erin123");
		Activity contacts = UTUHost.tab(main, 1);
		openGroup(contacts, R.string.myCustomer);
		// This user lacks the customer right, so opening the group is expected to show this toast
		// and start no activity.
		final String told = contacts.getString(R.string.customerFuncauthorFail);
		assertTrue(UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return told.equals(ShadowToast.getTextOfLatestToast());
			}
		}));
		assertEquals(null, nextIntent());
	}

	@Test
	public void theDefaultAccountIsChosenFromTheU8AccountsAndSeenAgain() {
		// The server default is stored under the full ID alice@utu, though the login name is
		// alice.
		server.getStore().u8.setDefaultAccount("alice@utu", "003");
		MainActivity main = loginAs("alice", "alice123");
		UTUHost.tab(main, 3).findViewById(R.id.ll_set_assist).performClick();
		final AssistSettingsActivity assist = (AssistSettingsActivity) UTUHost.next();
		assertTrue(UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "[003]Galnovex Test Ledger".equals(((TextView) assist.findViewById(R.id.tv_assist_setting_default_account)).getText().toString());
			}
		}));
		assist.findViewById(R.id.ll_assist_setting_default_account).performClick();
		// The list is built by hand from the intent the app started, so that its result can be
		// handed back below.
		Intent toList = waitForIntent(U8AccountListActivity.class);
		U8AccountListActivity accounts = Robolectric.buildActivity(U8AccountListActivity.class, toList).setup().get();
		ListView lv = (ListView) accounts.findViewById(R.id.lv_u8account);
		assertEquals(3, rows(lv));
		assertEquals("[002]Galnovex Trading Co.", rowText(lv, 1, R.id.tv_private_group_select_name));
		tapRow(lv, 1);
		// Choosing a row saves the new default on the server; the poll waits for the stored value
		// to change.
		assertTrue(UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "002".equals(server.getStore().u8.getDefaultAccount("alice@utu"));
			}
		}));
		// Robolectric does not return results by itself, so the list's result code and intent are
		// given to the settings screen by hand.
		shadowOf(assist).receiveResult(toList, shadowOf(accounts).getResultCode(), shadowOf(accounts).getResultIntent());
		assertEquals("[002]Galnovex Trading Co.", ((TextView) assist.findViewById(R.id.tv_assist_setting_default_account)).getText().toString());

		// After switching account and logging in again, the new default is still shown, read back
		// from the server.
		MainActivity next = (MainActivity) UTUHost.login(UTUHost.switchAccount(main), serverAddress(), "alice", "alice123");
		UTUHost.tab(next, 3).findViewById(R.id.ll_set_assist).performClick();
		AssistSettingsActivity again = (AssistSettingsActivity) UTUHost.next();
		assertEquals("[002]Galnovex Trading Co.", ((TextView) again.findViewById(R.id.tv_assist_setting_default_account)).getText().toString());
	}

	@Test
	public void aU8LoginListsItsAccountsAndSavesTheDefaultOnTheServer() {
		loginAs("alice", "alice123");
		// The screen is built directly, and a wrong password for the U8 login must give the
		// no-right toast.
		SetDefaultAccountActivity set = Robolectric.buildActivity(SetDefaultAccountActivity.class).setup().get();
		((EditText) set.findViewById(R.id.et_set_default_account_userid)).setText("demo@u8");
		((EditText) set.findViewById(R.id.et_set_default_account_pwd)).setText("wrong");
		set.findViewById(R.id.btn_set_default_account_login).performClick();
		final String noRight = set.getString(R.string.noAccountRight);
		assertTrue(UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return noRight.equals(ShadowToast.getTextOfLatestToast());
			}
		}));

		((EditText) set.findViewById(R.id.et_set_default_account_pwd)).setText("demo123");
		set.findViewById(R.id.btn_set_default_account_login).performClick();
		U8AccountListActivity accounts = (U8AccountListActivity) UTUHost.next();
		ListView lv = (ListView) accounts.findViewById(R.id.lv_u8account);
		// The demo U8 login lists 2 accounts; tapping the second returns to the assist settings
		// and saves 002 for the logged-in user, not for demo.
		assertEquals(2, rows(lv));
		tapRow(lv, 1);
		assertTrue(UTUHost.next() instanceof AssistSettingsActivity);
		assertEquals("002", server.getStore().u8.getDefaultAccount("alice@utu"));
		assertEquals(set.getString(R.string.successToChangeAccount), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theAppListShowsTheU8AppsAndOpensOneOrItsDownloadPage() {
		server.getStore().u8.setDefaultAccount("alice@utu", "002");
		MainActivity main = loginAs("alice", "alice123");
		// Registering a launcher activity under this package makes the app see the first U8 app as
		// installed, so its row offers Launch instead of a download.
		ComponentName installed = new ComponentName("wa.android.u8.mtr", "wa.android.u8.mtr.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(installed);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(installed, launcher);
		Activity apps = UTUHost.tab(main, 2);
		ListView lv = (ListView) apps.findViewById(R.id.mainAppstoreProductList);
		assertEquals(9, rows(lv));
		assertTrue(rowText(lv, 0, R.id.mainAppstoreProductTitle).endsWith(apps.getString(R.string.approval)));
		assertEquals(apps.getString(R.string.appstoreLaunch), rowText(lv, 0, R.id.btn_AppList));

		lv.getAdapter().getView(0, null, lv).findViewById(R.id.btn_AppList).performClick();
		assertTrue(UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return signOns().size() >= 1;
			}
		}));
		Intent login = signOns().get(0);
		assertEquals("wa.android.u8.mtr", login.getPackage());
		String info = login.getStringExtra("logininfo");
		// The sign-on extra is checked by substring because it is an XML fragment carrying the
		// server, the user and the chosen account.
		assertTrue(info, info.contains("<server>http://ma.galnovex.example:8080</server><user>demo</user>"));
		assertTrue(info, info.contains("<account>#@002</account><accountname>[002]Galnovex Trading Co.</accountname>"));
		// launched again, the app gets one more sign-on, not two
		UTUHost.idle(1000);
		final int before = signOns().size();
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.btn_AppList).performClick();
		assertTrue(UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return signOns().size() > before;
			}
		}));
		UTUHost.idle(1000);
		assertEquals(before + 1, signOns().size());

		// Row 1's app is not registered as installed, so its button opens a download page for its
		// app key.
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.btn_AppList).performClick();
		UTUHost.idle(0);
		Intent download = nextIntent();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertTrue(download.getDataString().contains("appkey=u8bb"));
	}

	/** The sign-on broadcasts the app has sent to U8 apps, oldest first. */
	private static List<Intent> signOns() {
		// Robolectric keeps every broadcast sent, so the sign-ons are picked out by action from
		// that list, in the order they were sent.
		List<Intent> found = new ArrayList<Intent>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("singlesign".equals(i.getAction())) {
				found.add(i);
			}
		}
		return found;
	}

	/** The next started activity of the given class, once the app has started it. */
	private static Intent waitForIntent(final Class<?> type) {
		// Each poll removes one started intent from the queue, and intents for other classes are
		// dropped while waiting.
		final Intent[] found = {null};
		assertTrue(UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Intent i = nextIntent();
				if (i != null && type.getName().equals(i.getComponent().getClassName())) {
					found[0] = i;
				}
				return found[0] != null;
			}
		}));
		return found[0];
	}
}
