/*
 * Logs in through the client class directly, without screens, against a fresh stub server per
 * test, checking the success result, stored user and server IDs, and the server's message on a
 * wrong password.
 */
package com.galnovex.u8.ece.utu.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.galnovex.u8.ece.utu.common.Contracts.LoginToken;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.LoginResultEnum;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.LoginReturnInfoContract;
import com.galnovex.u8.ece.utu.stubs.server.UTUServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = UTUAppBase.class)
public class UTUClientLoginTest {
	private UTUServer server;
	private UTUClient client;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server take a free port, read back through getPort when building the
		// address.
		server = UTUServer.start(0);
		client = new UTUClient((UTUAppBase) RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		client.close();
		server.stop();
	}

	private LoginReturnInfoContract login(String user, String password) {
		LoginToken token = new LoginToken();
		// The token carries the application's device info, the only field set on it here.
		token.DeviceInfo = ((UTUAppBase) RuntimeEnvironment.getApplication()).getDeviceInfo();
		return client.login("127.0.0.1:" + server.getPort(), user, password, token);
	}

	@Test
	public void loginWithTheRightPasswordSucceeds() {
		LoginReturnInfoContract result = login("alice", "alice123");

		assertEquals(LoginResultEnum.Succeed, result.LoginResult);
		// The plain login name comes back qualified with a system code: alice becomes alice@utu.
		assertEquals("alice@utu", client.getCurrentUserID());
		assertTrue(client.getServerID() > 0);
	}

	@Test
	public void wrongPasswordReportsTheServersError() {
		LoginReturnInfoContract result = login("alice", "nope");

		assertEquals(LoginResultEnum.Failed, result.LoginResult);
		assertEquals("Wrong password for alice@utu", result.ErrorMsg);
	}
}
