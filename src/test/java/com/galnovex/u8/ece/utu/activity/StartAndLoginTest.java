/*
 * Drives the app through its real start and login screens against the test server. It checks three
 * things: the contacts tab after a first login, the refusal of an empty user id, and that a kept
 * login skips the login screen on the next start. The directory checks poll with UTUHost.waitFor
 * rather than read once, so they pass as soon as the loaded data shows the expected departments.
 */
package com.galnovex.u8.ece.utu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.host.UTUHost;
import android.app.Activity;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUTestBase;
import com.galnovex.u8.ece.utu.base.db.PublicGroupData;
import com.galnovex.u8.ece.utu.base.UTUAppBase;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.DepartmentInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.DeptInfosContract;

public class StartAndLoginTest extends UTUTestBase {

	@Test
	public void newUserPassesWhatsNewLogsInAndSeesTheDirectoryInTheContactsTab() {
		MainActivity main = loginAs("alice", "alice123");

		final Activity contacts = UTUHost.tab(main, 1);

		assertTrue(UTUHost.screen(contacts).contains(contacts.getString(R.string.public_group)));
		// Polls until the tile data lists both departments. DeptInfos may still be null at first,
		// and the loop guard treats that as an empty list.
		assertTrue(UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				List<String> depts = new ArrayList<String>();
				DeptInfosContract tile = new PublicGroupData(contacts).getTileData((UTUAppBase) contacts.getApplication());
				for (int i = 0; tile.DeptInfos != null && i < tile.DeptInfos.size(); i++) {
					depts.add(tile.DeptInfos.get(i).Dept.Name);
				}
				return depts.contains("Development") && depts.contains("Sales");
			}
		}));
		// The department map groups DepartmentInfo lists under keys. Any entry named Development
		// with a UserCount of exactly 2 satisfies the check, whichever key holds it.
		assertTrue(UTUHost.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				for (List<DepartmentInfo> depts : new PublicGroupData(contacts).getDeptHashMap().values()) {
					for (DepartmentInfo dept : depts) {
						if ("Development".equals(dept.Name) && dept.UserCount == 2) {
							return true;
						}
					}
				}
				return false;
			}
		}));
	}

	@Test
	public void emptyUserStaysOnTheLoginScreen() {
		Activity login = UTUHost.start();

		// A null return from login means no next screen opened, so the login screen stays in
		// front. The non-empty password leaves the missing user id as the only cause for the toast
		// checked below.
		assertEquals(null, UTUHost.login(login, serverAddress(), "", "x"));
		assertEquals(login.getString(R.string.userIdIsEmpty), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savedLoginGoesStraightToTheMainScreenOnTheNextStart() {
		MainActivity main = loginAs("bob", "bob123");
		// After the main screen closes, the login must still be kept, so the next start lands on
		// MainActivity instead of the login screen.
		UTUHost.close(main);

		assertTrue(UTUHost.start() instanceof MainActivity);
	}
}
