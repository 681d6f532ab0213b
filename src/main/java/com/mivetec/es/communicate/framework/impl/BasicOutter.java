/*
 * Implements basic session operations over the engine's connection: logon and heartbeat each build
 * a request with a fresh message ID and the current user ID and submit it as a packet, while
 * kick-out and push-out notices are logged and passed to registered listeners. Listeners sit in
 * copy-on-write sets, so adding one during a notification does not disturb the loop in progress,
 * and adding the same listener twice keeps one entry.
 */
package com.mivetec.es.communicate.framework.impl;

import com.mivetec.es.communicate.framework.EventListener;
import com.mivetec.es.communicate.framework.IBasicOutter;
import com.mivetec.es.communicate.proto.Packet;
import com.mivetec.es.communicate.proto.ReqHeartBeat;
import com.mivetec.es.communicate.proto.ReqLogon;
import com.mivetec.es.communicate.proto.RespLogon;
import com.mivetec.es.communicate.proto.ResponseTimeoutException;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;

public class BasicOutter implements IBasicOutter {
    private RapidPassiveEngine engine;
    private Set kickedOutListeners = new CopyOnWriteArraySet();
    private Set pushedOutListeners = new CopyOnWriteArraySet();

    Logger logger = Logger.getLogger(BasicOutter.class);

    public BasicOutter(RapidPassiveEngine engine) {
        this.engine = engine;
    }

    public void addKickedOutListener(EventListener eventListener) {
        kickedOutListeners.add(eventListener);
    }

    public void addPushedOutListener(EventListener eventListener) {
        pushedOutListeners.add(eventListener);
    }

    @Override
    public RespLogon logon(String systemToken, String password) {
        ReqLogon reqLogon = new ReqLogon(RapidPassiveEngine.getMessageID(), engine.getCurrentUserID(), systemToken, password);
        // The empty RespLogon is the template the reply is read into; a null result becomes
        // ResponseTimeoutException, so callers never see null.
        RespLogon respLogon = (RespLogon) engine.getCnxn().submitRequest(new Packet(reqLogon, new RespLogon()), true);
        if (respLogon == null) {
            throw new ResponseTimeoutException();
        }
        return respLogon;
    }

    @Override
    public void sendHeartBeatMessage() {
        ReqHeartBeat reqHeartBeat = new ReqHeartBeat(RapidPassiveEngine.getMessageID(), engine.getCurrentUserID());
        engine.getCnxn().submitRequest(new Packet(reqHeartBeat, null), false);
    }

    @Override
    public void beingKickedOut() {
        logger.info("being kicked out");
        fire(kickedOutListeners);
    }

    @Override
    public void beingPushedOut() {
        logger.info("being pushed out");
        fire(pushedOutListeners);
    }

    private void fire(Set eventListenerSet) {
        Iterator it = eventListenerSet.iterator();
        while (it.hasNext()) {
            EventListener listenerN = (EventListener) it.next();
            // Listeners get null as event data and run in turn on the calling thread; an exception
            // from one skips the rest.
            listenerN.onEvent(null);
        }
    }
}
