/*
 * Keeps the client connection, the four outters and the Android hooks that keep a session alive.
 * initialize logs on through basicOutter. Only after logon returns does it register three
 * broadcast receivers and start two repeating alarms, one for the heartbeat and one for
 * reconnection. Close undoes the receivers and alarms and closes the connection. The connection
 * reports events through the ClientEventHandler callbacks, which update the static loggedIn flag
 * and pass the event to the listeners registered for it.
 */
package com.mivetec.es.communicate.framework.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.mivetec.es.android.receive.HeartBeatReceive;
import com.mivetec.es.android.receive.NetworkReceive;
import com.mivetec.es.android.receive.ReconnectionReceiver;
import com.mivetec.es.communicate.core.ClientCnxn;
import com.mivetec.es.communicate.framework.ClientEventHandler;
import com.mivetec.es.communicate.framework.EventListener;
import com.mivetec.es.communicate.framework.IBasicOutter;
import com.mivetec.es.communicate.framework.ICustomizeHandler;
import com.mivetec.es.communicate.framework.ICustomizeOutter;
import com.mivetec.es.communicate.framework.IFriendsOutter;
import com.mivetec.es.communicate.framework.IGroupOutter;
import com.mivetec.es.communicate.framework.IRapidPassiveEngine;
import com.mivetec.es.communicate.framework.model.AgileIPE;
import com.mivetec.es.communicate.proto.RespLogon;
import com.mivetec.es.communicate.proto.ResponseTimeoutException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class RapidPassiveEngine implements ClientEventHandler, IRapidPassiveEngine {
    private ClientCnxn cnxn;
    private IBasicOutter basicOutter;
    private ICustomizeOutter customizeOutter;
    private IGroupOutter groupOutter;
    private IFriendsOutter friendsOutter;
    private String currentUserID;

    private String serverIp;
    private int port;
    private String systemToken;
    private String password;

    private NetworkReceive networkReceive;
    private HeartBeatReceive heartBeatReceive;
    private AlarmManager alarmManager;
    private ReconnectionReceiver reconnectionReceiver;
    private PendingIntent reconnectionIntent;
    private PendingIntent heartBeatIntent;

    /**
     * Volatile so a change made on one thread is seen by others; heartBeatSpanInSecs and interval
     * are read only in initialize when the alarms are scheduled, so changing them afterwards does
     * not reschedule anything.
     */
    private volatile int heartBeatSpanInSecs = 5;
    private volatile int interval = 5000;
    private volatile int waitResponseTimeoutInSecs = 5;

    /**
     * Static, so the counters are shared by every engine in the process; getAndAdd returns the
     * value before incrementing, so IDs are handed out as 1, 2, 3, and after Integer.MAX_VALUE the
     * next one wraps to Integer.MIN_VALUE.
     */
    private static AtomicInteger blobIdCounter = new AtomicInteger(1);
    private static AtomicInteger messageIdCounter = new AtomicInteger(1);

    /**
     * Static, so isLogin, connected and every engine instance read and write one flag for the
     * whole process.
     */
    private static boolean loggedIn = false;
    /**
     * Maps an event code (autoboxed to Integer) to a LinkedHashSet of listeners, which fires them
     * in registration order and ignores a second registration of the same listener for the same
     * event.
     */
    private Map listeners = new HashMap(5);
    private Context context;

    /**
     * Event codes used only as keys into listeners.
     */
    private static int connectionInterruptedEvent = 1;
    private static int connectionRebuildStartEvent = 2;
    private static int relogonCompletedEvent = 3;
    private static int relogonBeginEvent = 4;

    private ICustomizeHandler customizeHandler;

    Logger logger = Logger.getLogger(RapidPassiveEngine.class);

    private void addListener(int eventType, EventListener eventListener) {
        Set eventListenerSet = (Set) listeners.get(eventType);
        if (eventListenerSet == null) {
            eventListenerSet = new LinkedHashSet();
            listeners.put(eventType, eventListenerSet);
        }
        eventListenerSet.add(eventListener);
    }

    public static int getBlobID() {
        return blobIdCounter.getAndAdd(1);
    }

    public static int getMessageID() {
        return messageIdCounter.getAndAdd(1);
    }

    public static boolean isLogin() {
        return loggedIn;
    }

    public static void setLogin(boolean isLogin) {
        loggedIn = isLogin;
    }

    /**
     * Tears down only the receivers and alarms that initialize got as far as creating; when logon
     * timed out inside a first initialize they are all still null, so only the connection is
     * closed.
     */
    public void Close() {
        if (this.heartBeatReceive != null)
            context.unregisterReceiver(heartBeatReceive);
        if (this.networkReceive != null)
            context.unregisterReceiver(networkReceive);
        if (this.reconnectionReceiver != null)
            context.unregisterReceiver(reconnectionReceiver);
        if (this.alarmManager != null) {
            alarmManager.cancel(heartBeatIntent);
            alarmManager.cancel(reconnectionIntent);
        }
        this.cnxn.close();
    }

    public void addConnectionInterruptedListener(EventListener eventListener) {
        addListener(connectionInterruptedEvent, eventListener);
    }

    public void addConnectionRebuildStartListener(EventListener eventListener) {
        addListener(connectionRebuildStartEvent, eventListener);
    }

    public void addRelogonBeginListener(EventListener eventListener) {
        addListener(relogonBeginEvent, eventListener);
    }

    public void addRelogonCompletedListener(EventListener eventListener) {
        addListener(relogonCompletedEvent, eventListener);
    }

    public boolean channelIsBusy() {
        return this.cnxn.channelIsBusy();
    }

    public boolean connected() {
        return loggedIn;
    }

    /**
     * Clears the login flag before notifying, so a listener that calls connected() already sees
     * false; each listener receives a null argument.
     */
    public void connectionInterrupted() {
        loggedIn = false;
        Set eventListenerSet = (Set) listeners.get(connectionInterruptedEvent);
        if (eventListenerSet != null) {
            Iterator it = eventListenerSet.iterator();
            while (it.hasNext()) {
                EventListener listenerN = (EventListener) it.next();
                listenerN.onEvent(null);
            }
        }
    }

    /**
     * Leaves loggedIn unchanged; the flag turns true again only through relogonCompleted or
     * initialize.
     */
    public void connectionRebuildStart() {
        Set eventListenerSet = (Set) listeners.get(connectionRebuildStartEvent);
        if (eventListenerSet != null) {
            Iterator it = eventListenerSet.iterator();
            while (it.hasNext()) {
                EventListener listenerN = (EventListener) it.next();
                listenerN.onEvent(null);
            }

        }
    }

    @Override
    public void connectionStateChanges(boolean isNowConnected) {
        if (!isNowConnected) {
            loggedIn = false;
            connectionInterrupted();
        } else {
            connectionRebuildStart();
        }
    }

    @Override
    public void dispatcherMessage() {

    }

    @Override
    public void exceptionCaught(Throwable cause) {
        // Exceptions from the connection are only printed to standard error; login state and
        // listeners are not touched.
        cause.printStackTrace();
    }

    public IBasicOutter getBasicOutter() {
        return basicOutter;
    }

    public ClientCnxn getCnxn() {
        return cnxn;
    }

    public String getCurrentUserID() {
        return currentUserID;
    }

    public ICustomizeHandler getCustomizeHandler() {
        return customizeHandler;
    }

    public ICustomizeOutter getCustomizeOutter() {
        return customizeOutter;
    }

    @Override
    public IFriendsOutter getFriendsOutter() {
        return this.friendsOutter;
    }

    public IGroupOutter getGroupOutter() {
        return groupOutter;
    }

    public int getHeartBeatSpanInSecs() {
        return this.heartBeatSpanInSecs;
    }

    public int getInterval() {
        return interval;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Builds a new AgileIPE on each call, so changing the returned object does not alter the
     * stored server address.
     */
    public AgileIPE getServerAddress() {
        AgileIPE ipe = new AgileIPE();
        ipe.setIp(serverIp);
        ipe.setPort(port);
        return ipe;
    }

    public String getSystemToken() {
        return systemToken;
    }

    public int getWaitResponseTimeoutInSecs() {
        return waitResponseTimeoutInSecs;
    }

    /**
     * Sets up the connection and the outters, logs on synchronously, and only then registers
     * receivers and alarms; systemToken is whatever setSystemToken stored before this call, null
     * if it was never set.
     */
    public RespLogon initialize(String userName, String password, String serverIp,
                                int port, ICustomizeHandler customizeHandler,
                                Context context) {

        this.context = context;

        /**
         * initialize server connection.
         */
        this.currentUserID = userName;
        this.serverIp = serverIp;
        this.port = port;
        this.password = password;

        this.customizeHandler = customizeHandler;
        // The connection and outters must exist before logon because the logon request goes
        // through basicOutter; each one is given this engine.
        this.cnxn = new ClientCnxn(this);
        this.basicOutter = new BasicOutter(this);
        this.customizeOutter = new CustomizeOutter(this);
        this.groupOutter = new GroupOutter(this);
        this.friendsOutter = new FriendsOutter(this);

        RespLogon respLogon = null;
        // On a response timeout the connection is closed and the exception rethrown; since
        // initialize declares no throws, ResponseTimeoutException must be unchecked. Other
        // failures from logon propagate without Close being called.
        try {
            respLogon = this.basicOutter.logon(systemToken, this.password);
        } catch (ResponseTimeoutException e) {
            this.Close();
            throw e;
        }

        this.reconnectionReceiver = new ReconnectionReceiver(this);
        this.networkReceive = new NetworkReceive(this);
        this.heartBeatReceive = new HeartBeatReceive(this);

        // These action strings match the Intents built below, so the alarm broadcasts reach
        // reconnectionReceiver and heartBeatReceive; network changes arrive through the platform
        // connectivity broadcast.
        IntentFilter reconnectionFilter = new IntentFilter("reconnectionIntent");
        IntentFilter heartBeatFilter = new IntentFilter("heartBeatIntent");
        IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(reconnectionReceiver, reconnectionFilter);
        context.registerReceiver(heartBeatReceive, heartBeatFilter);
        context.registerReceiver(networkReceive, networkFilter);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Both PendingIntents use request code 0 but differ by action, so they stay distinct;
        // FLAG_CANCEL_CURRENT replaces any earlier one with the same action, such as one left by a
        // previous initialize.
        reconnectionIntent = PendingIntent.getBroadcast(context, 0, new Intent("reconnectionIntent"), PendingIntent.FLAG_CANCEL_CURRENT);
        heartBeatIntent = PendingIntent.getBroadcast(context, 0, new Intent("heartBeatIntent"), PendingIntent.FLAG_CANCEL_CURRENT);
        // With the defaults the heartbeat first fires 5 * 1000 = 5000 ms from now and then every
        // 5000 ms; the reconnection alarm takes interval directly in milliseconds, also 5000.
        // RTC_WAKEUP lets both fire while the device sleeps.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + heartBeatSpanInSecs * 1000, heartBeatSpanInSecs * 1000, heartBeatIntent);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, reconnectionIntent);

        // Set only once every receiver and alarm is in place.
        loggedIn = true;
        return respLogon;
    }

    /**
     * Repeats the logon with the stored token and password; loggedIn, receivers and alarms are
     * left unchanged here.
     */
    public RespLogon reInitialize() {
        return this.basicOutter.logon(this.systemToken, this.password);
    }

    @Override
    public void reloginBegin() {
        Set eventListenerSet = (Set) listeners.get(relogonBeginEvent);
        if (eventListenerSet != null) {
            Iterator it = eventListenerSet.iterator();
            while (it.hasNext()) {
                EventListener listenerN = (EventListener) it.next();
                listenerN.onEvent(null);
            }
        }
    }

    @Override
    public void relogonCompleted(RespLogon respLogon) {
        // A logon result of 0 counts as success; any other value clears the flag before the
        // listeners receive the response.
        loggedIn = (respLogon.getLogonResult() == 0);

        Set eventListenerSet = (Set) listeners.get(relogonCompletedEvent);
        if (eventListenerSet != null) {
            Iterator it = eventListenerSet.iterator();
            while (it.hasNext()) {
                EventListener listenerN = (EventListener) it.next();
                listenerN.onEvent(respLogon);
            }
        }
    }

    public void setCnxn(ClientCnxn cnxn) {
        this.cnxn = cnxn;
    }

    public void setHeartBeatSpanInSecs(int heartBeatSpanInSecs) {
        this.heartBeatSpanInSecs = heartBeatSpanInSecs;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSystemToken(String systemToken) {
        this.systemToken = systemToken;
    }

    public void setWaitResponseTimeoutInSecs(int waitResponseTimeoutInSecs) {
        this.waitResponseTimeoutInSecs = waitResponseTimeoutInSecs;
    }
}
