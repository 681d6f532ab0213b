/*
 * Tests user ID building, parsing and comparison: lowercasing, the default system and mobile
 * suffix, splitting at the last separators, and equality that ignores case and optionally the
 * client type.
 */
package com.galnovex.u8.ece.utu.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UserIDInfoTest {

	@Test
	public void loginIdGetsTheDefaultSystemAndTheMobileType() {
		assertEquals("alice@utu#android", UserIDInfo.CreateUserID("Alice"));
		assertEquals("demo@u8#android", UserIDInfo.CreateUserID("demo@U8"));
		// An empty login stays empty, with no system or suffix added.
		assertEquals("", UserIDInfo.CreateUserID(""));
	}

	@Test
	public void parseSplitsAtTheLastSeparators() {
		// With two @ signs the user code keeps all before the last one.
		UserIDInfo id = UserIDInfo.parse("a@b@utu#android");

		assertEquals("a@b", id.getUserCode());
		assertEquals("utu", id.getSystemCode());
		assertTrue(id.getIsMobile());
		assertEquals("a@b@utu", id.getUserID());
	}

	@Test
	public void sameUserIgnoresCaseAndClientTypeUnlessAsked() {
		assertTrue(UserIDInfo.UserIDIsEquals("Bob@UTU#android", "bob@utu", false));
		assertFalse(UserIDInfo.UserIDIsEquals("bob@utu#android", "bob@utu#pc", true));
		assertFalse(UserIDInfo.UserIDIsEquals("bob@utu", "bob@u8", false));
	}
}
