/*
 * Starts a reconnection attempt when its broadcast arrives. It delegates the attempt to the
 * engine's connection object and hands over a new partial wake lock for that attempt.
 */
package com.mivetec.es.android.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.mivetec.es.communicate.framework.impl.RapidPassiveEngine;

import org.apache.log4j.Logger;

public class ReconnectionReceiver extends BroadcastReceiver {
    private RapidPassiveEngine engine;
    private Logger logger = Logger.getLogger(ReconnectionReceiver.class);

    public ReconnectionReceiver(RapidPassiveEngine engine) {
        this.engine = engine;
    }

    @Override
    public void onReceive(Context context, Intent arg1) {
        this.logger.debug("Receive reconnection Broadcast");
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The lock is created here but not acquired. ClientCnxn.reconnect passes it, together with
        // the connection, to a new ReconnectThread.
        PowerManager.WakeLock wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "reconnection ro relogon");
        this.engine.getCnxn().reconnect(wakeLock);
    }
}
