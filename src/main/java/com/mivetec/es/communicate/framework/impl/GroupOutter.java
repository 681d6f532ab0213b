/*
 * Handles group notices for the engine: member connect and offline events are only debug-logged,
 * while each broadcast goes to the engine's customize handler as information from the sender in
 * its header.
 */
package com.mivetec.es.communicate.framework.impl;

import com.mivetec.es.communicate.framework.ICustomizeHandler;
import com.mivetec.es.communicate.framework.IGroupOutter;
import com.mivetec.es.communicate.proto.GroupMessage;

import org.apache.log4j.Logger;

public class GroupOutter implements IGroupOutter {
    private RapidPassiveEngine engine;

    Logger logger = Logger.getLogger(GroupOutter.class);

    public GroupOutter(RapidPassiveEngine engine) {
        this.engine = engine;
    }

    @Override
    public void groupmateConnected(String memberID) {
        logger.debug("groupmate connected:" + memberID);
    }

    @Override
    public void groupmateOffline(String memberID) {
        logger.debug("groupmate offline:" + memberID);
    }

    @Override
    public void broadcastReceived(GroupMessage msg) {
        ICustomizeHandler handler = engine.getCustomizeHandler();
        // The handler is looked up per broadcast, so one set later takes effect at once; until
        // then broadcasts are logged and dropped.
        if (handler == null) {
            logger.debug("broadcast of group " + msg.getGroupID() + " dropped: no handler");
            return;
        }
        handler.handleInformation(msg.getHeader().getUserID(), msg.getInformationType(), msg.getContent());
    }
}
