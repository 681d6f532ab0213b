// Part of the UTU server replacement (stubs/server), a stand-in for the real UTU server.
package com.galnovex.u8.ece.utu.stubs.server;

import com.galnovex.u8.ece.utu.common.Contracts.OnlineStateEnum;

import org.jboss.netty.channel.Channel;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/** One client connection. */
public class Session {
    final Channel channel;
    /** User id of the logon header, e.g. alice@utu#android; null before a logon. */
    volatile String headerUserID;
    /** Canonical code@system after a successful logon with ActionType=Login; null otherwise. */
    volatile String userID;
    /** True for the client's throw-away GetServerInfo connection: it gets nothing unsolicited. */
    volatile boolean api;
    volatile OnlineStateEnum onlineState = OnlineStateEnum.online;
    /** Device of the logon (LoginToken.DeviceInfo); a logon of the same user from another device pushes this one out. */
    volatile String device;
    /** Fragments of incoming blobs (207) by blobID, ordered by fragment index. */
    final Map<Integer, TreeMap<Integer, byte[]>> blobs = new HashMap<Integer, TreeMap<Integer, byte[]>>();

    Session(Channel channel) {
        this.channel = channel;
    }

    public String getHeaderUserID() {
        return headerUserID;
    }

    public String getUserID() {
        return userID;
    }

    public boolean isLoggedOn() {
        return userID != null;
    }

    public OnlineStateEnum getOnlineState() {
        return onlineState;
    }

    synchronized byte[] addFragment(int blobID, int index, byte[] fragment, boolean last) {
        TreeMap<Integer, byte[]> parts = blobs.get(blobID);
        if (parts == null) {
            parts = new TreeMap<Integer, byte[]>();
            blobs.put(blobID, parts);
        }
        parts.put(index, fragment == null ? new byte[0] : fragment);
        if (!last) {
            return null;
        }
        blobs.remove(blobID);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts.values()) {
            all.write(part, 0, part.length);
        }
        return all.toByteArray();
    }
}
