/*
 * Sends a heartbeat when a broadcast arrives, but only while the engine reports a live connection.
 * A partial wake lock is taken first, so the device stays awake until the send finishes. When
 * connected, the lock passes to a HeartBeatSender thread, which does the send and releases it.
 */
package com.mivetec.es.android.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.mivetec.es.communicate.framework.impl.RapidPassiveEngine;

import org.apache.log4j.Logger;

public class HeartBeatReceive extends BroadcastReceiver {
    RapidPassiveEngine engine;
    private Logger logger = Logger.getLogger(HeartBeatReceive.class);

    public HeartBeatReceive(RapidPassiveEngine engine) {
        this.engine = engine;
    }

    @Override
    public void onReceive(Context context, Intent arg1) {
        try {
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may be off, so the
            // heartbeat is not cut short by the device sleeping.
            PowerManager.WakeLock wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "reconnection ro relogon");
            if (wakeLock != null) {
                wakeLock.acquire();
            }
            // The lock is released here only on the not-connected path; on the connected path the
            // sender thread owns and releases it.
            if (this.engine.connected()) {
                this.logger.debug("end heardBeater message");
                // The send runs on its own thread, not on the thread that delivers the broadcast.
                Thread sender = new HeartBeatSender(this, wakeLock);
                sender.start();
            } else if (wakeLock != null) {
                wakeLock.release();
            }
        } catch (Exception e) {
            this.logger.info("HeartBeatMessage send failed");
        }
    }
}
