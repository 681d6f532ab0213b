/*
 * Checks on each network broadcast whether a connected active network exists, passes that to the
 * engine's connection, and asks it to reconnect under a partial wake lock when the network is up
 * but the engine is disconnected.
 */
package com.mivetec.es.android.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.mivetec.es.communicate.framework.impl.RapidPassiveEngine;

import org.apache.log4j.Logger;

public class NetworkReceive extends BroadcastReceiver {
    private RapidPassiveEngine engine;
    private Logger logger = Logger.getLogger(NetworkReceive.class);

    public NetworkReceive(RapidPassiveEngine engine) {
        this.engine = engine;
    }

    @Override
    public void onReceive(Context context, Intent arg1) {
        boolean available = false;
        ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (con != null) {
            NetworkInfo active = con.getActiveNetworkInfo();
            // A null service or network leaves it false; both isConnected and the CONNECTED state
            // must hold.
            if (active != null && active.isConnected() && active.getState() == NetworkInfo.State.CONNECTED) {
                available = true;
            }
        }
        this.logger.debug("network available:" + available);
        // With no connection object yet, the result is only logged.
        if (this.engine.getCnxn() == null) {
            return;
        }
        this.engine.getCnxn().setNetworkState(available);
        // The sticky broadcast replayed at registration is skipped, so only a fresh change
        // triggers a reconnect.
        if (available && !isInitialStickyBroadcast() && !this.engine.connected()) {
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "reconnection ro relogon");
            this.engine.getCnxn().reconnect(wakeLock);
        }
    }
}
