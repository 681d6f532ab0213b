package com.mivetec.es.communicate.framework;

/**
 * Notified when a friend's user ID comes online or goes offline.
 */
public interface IFriendsOutter {
    void friendConnected(String userID);

    void friendOffline(String userID);
}
