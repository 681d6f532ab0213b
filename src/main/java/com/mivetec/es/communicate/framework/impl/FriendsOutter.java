/*
 * Handles friend presence notices by debug-logging them with the engine's current user ID as
 * prefix; nothing else is updated, so presence shows only in the log.
 */
package com.mivetec.es.communicate.framework.impl;

import com.mivetec.es.communicate.framework.IFriendsOutter;

import org.apache.log4j.Logger;

public class FriendsOutter implements IFriendsOutter {
    private RapidPassiveEngine engine;

    Logger logger = Logger.getLogger(FriendsOutter.class);

    public FriendsOutter(RapidPassiveEngine engine) {
        this.engine = engine;
    }

    @Override
    public void friendConnected(String userID) {
        logger.debug(engine.getCurrentUserID() + ": friend connected:" + userID);
    }

    @Override
    public void friendOffline(String userID) {
        logger.debug(engine.getCurrentUserID() + ": friend offline:" + userID);
    }
}
