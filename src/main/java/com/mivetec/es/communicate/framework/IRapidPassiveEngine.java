package com.mivetec.es.communicate.framework;

/**
 * Engine view that exposes only the outter for friend notifications.
 */
public interface IRapidPassiveEngine {
    IFriendsOutter getFriendsOutter();
}
