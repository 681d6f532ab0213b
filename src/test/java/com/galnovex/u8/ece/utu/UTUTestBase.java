package com.galnovex.u8.ece.utu;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.UTUHost;

import com.galnovex.u8.ece.utu.activity.MainActivity;
import com.galnovex.u8.ece.utu.stubs.server.UTUServer;

/** Starts the server replacement on a free loopback port for each test; logs in through the real screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class UTUTestBase {
	protected UTUServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 makes the server take a free port, so runs do not collide on a fixed one.
		server = UTUServer.start(0);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Uses the port the server actually bound, which differs on every run.
	 */
	protected String serverAddress() {
		return "127.0.0.1:" + server.getPort();
	}

	/** From the launcher through the first-run pages and the login screen to the main screen. */
	protected MainActivity loginAs(String user, String password) {
		return (MainActivity) UTUHost.login(UTUHost.start(), serverAddress(), user, password);
	}
}
