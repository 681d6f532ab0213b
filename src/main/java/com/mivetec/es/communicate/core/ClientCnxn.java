/*
 * Owns the single Netty client connection to the server and the machinery around it. The
 * constructor configures the bootstrap, connects at once and starts a RequestSender and an
 * InboundDispatcher thread. Outgoing requests go through submitRequest to the sender thread.
 * Packets that expect a reply are first stored in pendingMap by message ID, and
 * ClientMessageHandler fills and completes them when the reply arrives. Incoming notifications are
 * queued on eventQueue. connectionState is shared with the pipeline handlers, which set it to
 * DISCONNECTED on errors.
 */
package com.mivetec.es.communicate.core;

import android.os.PowerManager;

import com.mivetec.es.communicate.framework.impl.RapidPassiveEngine;
import com.mivetec.es.communicate.proto.Packet;
import com.mivetec.es.communicate.proto.ReqHeartBeat;
import com.mivetec.es.communicate.proto.RespRecord;
import com.mivetec.es.communicate.proto.ResponseTimeoutException;

import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.HeapChannelBufferFactory;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;

public class ClientCnxn {
    /**
     * Static, so it is shared by every instance; it is written only by setNetworkState.
     */
    static boolean networkAvailable = true;
    /**
     * Static and shared by all connections, with a default of 30; it is read and changed only
     * through the static accessors.
     */
    private static int timeOutSecond = 30;
    private ChannelFuture connectFuture;
    /**
     * The factory takes two cached thread pools for Netty's boss and worker threads; close()
     * releases them last.
     */
    private final ChannelFactory channelFactory = new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool());
    Channel channel;
    /**
     * Volatile because Netty I/O threads write it (exceptionCaught) while other threads read it
     * through isConnected.
     */
    volatile ConnectionState connectionState = ConnectionState.DISCONNECTED;
    InboundDispatcher eventThread;
    /**
     * Receives duplicated frames of incoming notifications and peer requests from
     * ClientMessageHandler.
     */
    final BlockingQueue eventQueue = new LinkedBlockingQueue();
    ReqHeartBeat heartBeatRequest;
    RapidPassiveEngine engine;
    Logger logger = Logger.getLogger(ClientCnxn.class);
    /**
     * Maps an Integer message ID to the Packet waiting for its reply. Entries are added in
     * submitRequest and removed by ClientMessageHandler when the reply is deserialized.
     */
    final Map pendingMap = new ConcurrentHashMap();
    private ClientBootstrap bootstrap;
    private RequestSender ioThread;
    private String serverIp;
    private int serverPort;
    final BlockingQueue sendQueue = new LinkedBlockingQueue();
    boolean stopped = false;
    final Timer timer = new HashedWheelTimer();

    public static int getTimeOutSecond() {
        return timeOutSecond;
    }

    /**
     * The bootstrap options and the pipeline factory must be set before initChannel, because
     * initChannel connects immediately. The connect blocks, and both threads start even if it
     * fails.
     */
    public ClientCnxn(RapidPassiveEngine engine) {
        this.engine = engine;
        this.serverIp = engine.getServerAddress().getIp();
        this.serverPort = engine.getServerAddress().getPort();
        this.bootstrap = new ClientBootstrap(this.channelFactory);
        // Little-endian buffers match the byte order that HeaderFrameDecoder uses when it wraps
        // header and body bytes.
        this.bootstrap.setOption("bufferFactory", HeapChannelBufferFactory.getInstance(ByteOrder.LITTLE_ENDIAN));
        this.bootstrap.setPipelineFactory(new ClientPipelineFactory(this));
        this.bootstrap.setOption("keepAlive", Boolean.valueOf(true));
        initChannel();
        this.heartBeatRequest = new ReqHeartBeat(RapidPassiveEngine.getMessageID(), engine.getCurrentUserID());
        this.ioThread = new RequestSender(this);
        this.eventThread = new InboundDispatcher(this);
        this.ioThread.start();
        this.eventThread.start();
    }

    public static void setTimeOutSecond(int seconds) {
        timeOutSecond = seconds;
    }

    public RequestSender getIoThread() {
        return this.ioThread;
    }

    public BlockingQueue getEventQueue() {
        return this.eventQueue;
    }

    public void setConnectionStauts(ConnectionState state) {
        this.connectionState = state;
    }

    public InboundDispatcher getEventThread() {
        return this.eventThread;
    }

    public Map getPendingMap() {
        return this.pendingMap;
    }

    /**
     * Blocks until the connect attempt completes. The state goes from CONNECTION to CONNCETED on
     * success; on failure it becomes DISCONNECTED and channel is cleared to null.
     */
    public boolean initChannel() {
        this.connectionState = ConnectionState.CONNECTION;
        this.logger.info("initChannel");
        this.connectFuture = this.bootstrap.connect(new InetSocketAddress(this.serverIp, this.serverPort));
        this.connectFuture.awaitUninterruptibly();
        this.channel = this.connectFuture.getChannel();
        if (this.connectFuture.isSuccess()) {
            this.connectionState = ConnectionState.CONNCETED;
            return true;
        }
        this.logger.error("init Channel error:" + this.connectFuture.getCause());
        this.connectionState = ConnectionState.DISCONNECTED;
        this.channel = null;
        return false;
    }

    public void setStoped(boolean stoped) {
        this.stopped = stoped;
    }

    public boolean isStoped() {
        return this.stopped;
    }

    /**
     * The order matters: the worker threads stop before the channel closes. The method then waits
     * for the close to complete before releasing the factory's external resources, which shuts
     * down its executors.
     */
    public void close() {
        RapidPassiveEngine.setLogin(false);
        this.stopped = true;
        this.ioThread.shutdown();
        this.eventThread.close(true);
        if (this.channel != null) {
            this.channel.close();
        }
        this.connectFuture.awaitUninterruptibly();
        if (!this.connectFuture.isSuccess()) {
            this.connectFuture.getCause().printStackTrace();
        }
        this.connectFuture.getChannel().getCloseFuture().awaitUninterruptibly();
        this.channelFactory.releaseExternalResources();
    }

    /**
     * A packet is registered before it is handed to the sender, so a reply that arrives quickly
     * still finds it. Only packets with a response object are registered. A
     * ResponseTimeoutException is rethrown; any other exception is logged and null is returned.
     */
    public RespRecord submitRequest(Packet packet, boolean submitToQueueBottom) {
        if (packet.getResponse() != null) {
            this.pendingMap.put(Integer.valueOf(packet.getRequest().getHeader().getMessageID()), packet);
        }
        RespRecord result = null;
        try {
            result = this.ioThread.submitRequest(packet, submitToQueueBottom);
            return result;
        } catch (Exception exc) {
            this.logger.error("submitRequest" + exc.getLocalizedMessage());
            if (exc instanceof ResponseTimeoutException) {
                throw ((ResponseTimeoutException) exc);
            }
            return result;
        }
    }

    /**
     * Busy means at least one item is still waiting in sendQueue.
     */
    public boolean channelIsBusy() {
        if (this.sendQueue.size() == 0) {
            return false;
        }
        return true;
    }

    public boolean isConnected() {
        return this.connectionState.equals(ConnectionState.CONNCETED);
    }

    public void reconnect(PowerManager.WakeLock wakeLock) {
        Thread reconnectThread = new ReconnectThread(this, wakeLock);
        reconnectThread.start();
    }

    /**
     * Passing false marks the user logged out and the connection DISCONNECTED. Passing true only
     * records that the network is available and starts no reconnect.
     */
    public void setNetworkState(boolean state) {
        networkAvailable = state;
        if (!state) {
            RapidPassiveEngine.setLogin(false);
            this.connectionState = ConnectionState.DISCONNECTED;
        }
    }

    public void clearBlobByUserID(String userID) {
        this.eventThread.removeFragments(userID);
    }
}
