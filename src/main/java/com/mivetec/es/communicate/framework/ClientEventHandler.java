package com.mivetec.es.communicate.framework;

import com.mivetec.es.communicate.proto.RespLogon;

/**
 * Callbacks for connection state changes, message dispatch, caught exceptions, and the start and
 * completion of a re-logon.
 */
public interface ClientEventHandler {
    void connectionStateChanges(boolean isNowConnected);

    void dispatcherMessage();

    void exceptionCaught(Throwable cause);

    void reloginBegin();

    void relogonCompleted(RespLogon respLogon);
}
