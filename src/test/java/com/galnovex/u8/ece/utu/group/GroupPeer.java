package com.galnovex.u8.ece.utu.group;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.mivetec.es.communicate.framework.ICustomizeHandler;
import com.mivetec.es.communicate.framework.impl.RapidPassiveEngine;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Another member of a group in a test: a bare engine logged on to the server replacement, keeping what is pushed to it. */
public class GroupPeer implements ICustomizeHandler {
	/**
	 * One received push: its information type and the raw bytes as they came.
	 */
	public static class Push {
		public final int type;
		public final byte[] info;

		Push(int type, byte[] info) {
			this.type = type;
			this.info = info;
		}
	}

	private final RapidPassiveEngine engine = new RapidPassiveEngine();
	/**
	 * The engine adds pushes on its own thread while the test reads them; last() locks the list
	 * while it scans.
	 */
	public final List<Push> pushes = Collections.synchronizedList(new ArrayList<Push>());

	public GroupPeer(String user, String password, int port) {
		engine.initialize(user + "@utu#pc", password, "127.0.0.1", port, this, RuntimeEnvironment.getApplication());
	}

	public void send(int type, ContractBase contract) {
		engine.getCustomizeOutter().send(type, contract.serialize());
	}

	/** The last push of the type, waiting up to 10 s for it; null if none came. */
	public byte[] last(int type) throws InterruptedException {
		// 100 tries, 100 ms apart: up to 10 s.
		for (int i = 0; i < 100; i++) {
			synchronized (pushes) {
				// Scans newest first, so the latest push of the type wins.
				for (int j = pushes.size() - 1; j >= 0; j--) {
					if (pushes.get(j).type == type) {
						return pushes.get(j).info;
					}
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	public void close() {
		engine.Close();
	}

	@Override
	public void handleInformation(String sourceUserID, int informationType, byte[] info) {
		pushes.add(new Push(informationType, info));
	}

	@Override
	public byte[] handleQuery(String sourceUserID, int informationType, byte[] info) {
		// Queries are always answered with null.
		return null;
	}
}
