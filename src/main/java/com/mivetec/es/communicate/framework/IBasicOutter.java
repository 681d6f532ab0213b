package com.mivetec.es.communicate.framework;

import com.mivetec.es.communicate.proto.RespLogon;

/**
 * Logon, heartbeat sending, and notifications that the session was kicked out or pushed out.
 */
public interface IBasicOutter {
    RespLogon logon(String systemToken, String password);

    void sendHeartBeatMessage();

    void beingKickedOut();

    void beingPushedOut();
}
