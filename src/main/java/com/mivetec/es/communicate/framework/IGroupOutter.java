package com.mivetec.es.communicate.framework;

import com.mivetec.es.communicate.proto.GroupMessage;

/**
 * Notifications of group members connecting or going offline, and of received group broadcast
 * messages.
 */
public interface IGroupOutter {
    void groupmateConnected(String memberID);

    void groupmateOffline(String memberID);

    void broadcastReceived(GroupMessage msg);
}
