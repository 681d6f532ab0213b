/*
 * A one-shot thread that sends one heartbeat through the engine, holding the given wake lock for
 * the duration of the send.
 */
package com.mivetec.es.android.receive;

import android.os.PowerManager;

final class HeartBeatSender extends Thread {
    final HeartBeatReceive receiver;
    private final PowerManager.WakeLock wakeLock;

    HeartBeatSender(HeartBeatReceive receiver, PowerManager.WakeLock wakeLock) {
        this.receiver = receiver;
        this.wakeLock = wakeLock;
    }

    @Override
    public final void run() {
        // The lock is acquired only if it is not already held, so a lock passed in already held is
        // not counted twice.
        if (this.wakeLock != null && !this.wakeLock.isHeld()) {
            this.wakeLock.acquire();
        }
        this.receiver.engine.getBasicOutter().sendHeartBeatMessage();
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
    }
}
