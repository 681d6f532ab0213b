// Part of the UTU server replacement (stubs/server), a stand-in for the real UTU server.
// Netty 3 server speaking the client's wire protocol with the app's own proto and contract classes:
// framing, logon (112), heartbeat (104), custom messages (201/202/203/205), blobs (207) and the async wrapper (3 -> 4).
// App message numbers are answered by MessageHandlers registered per area (LoginHandlers, UserHandlers, ...).
package com.galnovex.u8.ece.utu.stubs.server;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.DeviceManager.DeviceInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.LoginActinTypeEnum;
import com.galnovex.u8.ece.utu.common.Contracts.LoginToken;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.AsyncQueryMessageContract;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.UTUServerInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.LoginResultEnum;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.LoginReturnInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.UTUClientLoginActionEnum;
import com.mivetec.es.communicate.common.Consts;
import com.mivetec.es.communicate.core.HeaderFrameDecoder;
import com.mivetec.es.communicate.proto.BlobMessage;
import com.mivetec.es.communicate.proto.CustomMessage;
import com.mivetec.es.communicate.proto.Header;
import com.mivetec.es.communicate.proto.ReqHeartBeat;
import com.mivetec.es.communicate.proto.ReqRecord;
import com.mivetec.es.communicate.utils.SerializeUtils;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.HeapChannelBufferFactory;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class UTUServer {
    public static final int DEFAULT_PORT = 11521;
    /** Header user id of the server ("_0"). */
    public static final String SERVER_ID = Consts.SYSTEM_ID;
    public static final int ASYNC_REQUEST = 3;
    public static final int ASYNC_RESPONSE = 4;

    static {
        try {
            Header.SetMaxLengthOfUserID((byte) 100);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final Store store;
    private final Map<Integer, MessageHandler> handlers = new ConcurrentHashMap<Integer, MessageHandler>();
    private final Map<Channel, Session> sessions = new ConcurrentHashMap<Channel, Session>();
    private final ChannelGroup channels = new DefaultChannelGroup("utu-server");
    private ServerBootstrap bootstrap;
    private HttpServer updateSite;
    private int port;
    private volatile boolean verbose;

    public UTUServer(Store store) {
        this.store = store;
        LoginHandlers.register(this);
        UserHandlers.register(this);
        ContactHandlers.register(this);
        ChatHandlers.register(this);
        SystemHandlers.register(this);
        BroadcastHandlers.register(this);
        U8Handlers.register(this);
        GroupHandlers.register(this);
        SettingsHandlers.register(this);
    }

    /** Starts a server with the data file on the given port (0 = a free one) of 127.0.0.1. */
    public static UTUServer start(int port) throws IOException {
        UTUServer server = new UTUServer(Store.load());
        server.bind(new InetSocketAddress("127.0.0.1", port));
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        UTUServer server = new UTUServer(Store.load());
        server.verbose = true;
        server.bind(new InetSocketAddress(port));
        System.out.println("UTU server replacement listening on port " + server.getPort());
    }

    public void register(int number, MessageHandler handler) {
        handlers.put(number, handler);
    }

    public Store getStore() {
        return store;
    }

    public int getPort() {
        return port;
    }

    public void stop() {
        channels.close().awaitUninterruptibly();
        if (bootstrap != null) {
            bootstrap.releaseExternalResources();
            bootstrap = null;
        }
        if (updateSite != null) {
            updateSite.stop(0);
            updateSite = null;
        }
    }

    private void bind(InetSocketAddress address) {
        bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        bootstrap.setOption("child.bufferFactory", new HeapChannelBufferFactory(ByteOrder.LITTLE_ENDIAN));
        bootstrap.setOption("child.tcpNoDelay", true);
        bootstrap.setOption("child.keepAlive", true);
        bootstrap.setOption("reuseAddress", true);
        bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            @Override
            public ChannelPipeline getPipeline() {
                return Channels.pipeline(new HeaderFrameDecoder(), new FrameHandler());
            }
        });
        Channel channel = bootstrap.bind(address);
        channels.add(channel);
        port = ((InetSocketAddress) channel.getLocalAddress()).getPort();
        updateSite = SettingsHandlers.startUpdateSite(this);
    }

    void log(String msg) {
        if (verbose) {
            System.out.println("[utu-server] " + msg);
        }
    }

    /** Main (ActionType=Login) sessions of a user, by canonical id. */
    public List<Session> sessionsOf(String userID) {
        List<Session> result = new ArrayList<Session>();
        for (Session s : sessions.values()) {
            if (!s.api && userID != null && userID.equals(s.userID)) {
                result.add(s);
            }
        }
        return result;
    }

    public List<Session> getSessions() {
        return new ArrayList<Session>(sessions.values());
    }

    public boolean isOnline(String userID) {
        return !sessionsOf(userID).isEmpty();
    }

    /** Pushes an app message (wire 201) to one connection. */
    public void push(Session session, int type, ContractBase contract) {
        push(session, type, contract == null ? null : contract.serialize());
    }

    private void push(Session session, int type, byte[] content) {
        String dest = session.headerUserID != null ? session.headerUserID : SERVER_ID;
        CustomMessage m = new CustomMessage(0, SERVER_ID, dest, type, content == null ? new byte[0] : content, false, false, true);
        write(session, m);
        log("push " + type + " to " + dest);
    }

    /** Pushes an app message to every main session of a user; returns false if none is online. */
    public boolean pushToUser(String userID, int type, ContractBase contract) {
        byte[] content = contract == null ? null : contract.serialize();
        boolean any = false;
        for (Session s : sessionsOf(userID)) {
            push(s, type, content);
            any = true;
        }
        return any;
    }

    private void write(Session session, ReqRecord record) {
        try {
            session.channel.write(record.serialize());
        } catch (Exception e) {
            System.err.println("[utu-server] cannot send " + record.getHeader().getMessageType() + ": " + e);
        }
    }

    private static Header replyHeader(Header request, short type) {
        Header h = new Header();
        h.setMessageType(type);
        h.setMessageID(request.getMessageID());
        h.setUserID(SERVER_ID);
        h.setDestUserID(replyDest(request));
        h.setMessageBodyLen(0);
        return h;
    }

    private static String replyDest(Header request) {
        String from = request.getUserID();
        return from == null || from.length() == 0 ? SERVER_ID : from;
    }

    private class FrameHandler extends SimpleChannelUpstreamHandler {
        @Override
        public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) {
            channels.add(e.getChannel());
            sessions.put(e.getChannel(), new Session(e.getChannel()));
        }

        @Override
        public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
            Session s = sessions.remove(e.getChannel());
            if (s != null && s.userID != null) {
                log("closed " + s.headerUserID);
            }
        }

        @Override
        public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
            Session session = sessions.get(e.getChannel());
            if (session == null) {
                return;
            }
            ChannelBuffer frame = (ChannelBuffer) e.getMessage();
            Header header = new Header();
            header.deserialize(frame);
            onFrame(session, header, frame);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
            if (!(e.getCause() instanceof IOException)) {
                System.err.println("[utu-server] " + e.getCause());
                e.getCause().printStackTrace();
            }
        }
    }

    void onFrame(Session session, Header header, ChannelBuffer body) throws Exception {
        int type = header.getMessageType();
        switch (type) {
            case 112:
                onLogon(session, header, body);
                break;
            case 104:
                ReqHeartBeat beat = new ReqHeartBeat(header.getMessageID(), SERVER_ID);
                beat.getHeader().setDestUserID(replyDest(header));
                write(session, beat);
                break;
            case 201:
            case 202:
            case 203:
            case 205: {
                CustomMessage m = new CustomMessage();
                m.setHeader(header);
                m.deserialize(body);
                if (type == 203) {
                    byte[] answer = dispatch(session, m.getInformationType(), m.getContent(), Call.Mode.SYNC);
                    replyCustom(session, header, (short) 204, m.getInformationType(), answer);
                } else {
                    if (type == 205) {
                        replyCustom(session, header, (short) 206, m.getInformationType(), null);
                    }
                    dispatch(session, m.getInformationType(), m.getContent(), Call.Mode.SEND);
                }
                break;
            }
            case 207: {
                BlobMessage b = new BlobMessage();
                b.setHeader(header);
                b.deserialize(body);
                byte[] all = session.addFragment(b.getBlobID(), b.getFragmentIndex(), b.getFragment(), b.getIsLast() == 1);
                if (all != null) {
                    dispatch(session, b.getInformationType(), all, Call.Mode.SEND);
                }
                break;
            }
            default:
                log("ignored wire type " + type + " from " + header.getUserID());
        }
    }

    private void replyCustom(Session session, Header request, short type, int informationType, byte[] content) {
        CustomMessage reply = new CustomMessage(request.getMessageID(), SERVER_ID, replyDest(request), informationType,
                content == null ? new byte[0] : content, false, false, true);
        reply.getHeader().setMessageType(type);
        write(session, reply);
    }

    private void onLogon(Session session, Header header, ChannelBuffer body) throws Exception {
        body.readInt();
        String password = SerializeUtils.readStrIntLen(body);
        String tokenText = SerializeUtils.readStrIntLen(body);
        LoginToken token = null;
        if (tokenText.length() > 0) {
            try {
                token = ContractBase.getInstance(LoginToken.class, Base64.getMimeDecoder().decode(tokenText));
            } catch (Exception e) {
                log("undecodable LoginToken from " + header.getUserID() + ": " + e);
            }
        }
        session.headerUserID = header.getUserID();
        if (token != null && token.ActionType == LoginActinTypeEnum.GetServerInfo) {
            session.api = true;
            UTUServerInfoContract info = new UTUServerInfoContract();
            info.LoginVer = LoginToken.LoginVersion;
            info.ServerID = store.serverId;
            info.HeartbeatTimeout = store.heartbeatSeconds;
            info.ServerTime = new Date();
            replyLogon(session, header, LoginResultEnum.Failed.ordinal(), info);
            log("server info to " + header.getUserID());
            return;
        }
        String loginID = token != null && token.OriginalUserID != null && token.OriginalUserID.length() > 0 ? token.OriginalUserID : header.getUserID();
        Store.User user = store.findUser(loginID);
        LoginReturnInfoContract result = new LoginReturnInfoContract();
        result.ServerID = store.serverId;
        result.ServerTime = new Date();
        if (user == null || !user.password.equals(password == null ? "" : password)) {
            result.LoginResult = LoginResultEnum.Failed;
            result.UTUClientLoginAction = UTUClientLoginActionEnum.None;
            result.ErrorMsg = user == null ? "Unknown user: " + Store.canonicalId(loginID) : "Wrong password for " + user.getId();
            session.userID = null;
            replyLogon(session, header, LoginResultEnum.Failed.ordinal(), result);
            log("logon failed for " + loginID + ": " + result.ErrorMsg);
            return;
        }
        session.api = false;
        session.userID = user.getId();
        session.device = deviceOf(token);
        if (token != null && token.OnlineState != null) {
            session.onlineState = token.OnlineState;
        }
        result.LoginResult = LoginResultEnum.Succeed;
        result.Password = password;
        result.UTUClientLoginAction = UTUClientLoginActionEnum.None;
        replyLogon(session, header, LoginResultEnum.Succeed.ordinal(), result);
        log("logon " + header.getUserID() + " as " + user.getId());
        for (Session older : sessionsOf(user.getId())) {
            if (older != session && older.device != null && session.device != null && !older.device.equals(session.device)) {
                pushOut(older);
            }
        }
    }

    /** The device a logon comes from, from its LoginToken.DeviceInfo; null when the token names none. */
    private static String deviceOf(LoginToken token) {
        DeviceInfoContract d = token == null ? null : token.DeviceInfo;
        return d == null ? null : d.Manufacturer + "/" + d.Device + "/" + d.IMEICode + "/" + d.MacAddress;
    }

    /** 105 (header only) to a session whose user logged on from another device; the session gets nothing more. */
    private void pushOut(Session older) throws Exception {
        Header h = new Header();
        h.setMessageType(Consts.MessageType.BE_FORCED_OUT_NOTIFY.getType());
        h.setUserID(SERVER_ID);
        h.setDestUserID(older.headerUserID);
        h.setMessageBodyLen(0);
        older.userID = null;
        older.channel.write(h.serialize());
        log("pushed out " + older.headerUserID + " from device " + older.device);
    }

    /** RespLogon: bodyLen, IntLen failureCause (Base64 of the contract), byte, int logonResult, byte, byte. */
    private void replyLogon(Session session, Header request, int logonResult, ContractBase contract) throws Exception {
        byte[] bytes = contract.serialize();
        byte[] cause = (bytes == null ? "" : Base64.getEncoder().encodeToString(bytes)).getBytes("UTF-8");
        int bodyLen = 4 + cause.length + 1 + 4 + 1 + 1;
        Header h = replyHeader(request, Consts.MessageType.REQ_OR_RESP_LOGON.getType());
        h.setMessageBodyLen(4 + bodyLen);
        ChannelBuffer buf = h.serialize();
        buf.writeInt(bodyLen);
        SerializeUtils.writeDataWithIntLen(buf, cause);
        buf.writeByte(0);
        buf.writeInt(logonResult);
        buf.writeByte(0);
        buf.writeByte(0);
        session.channel.write(buf);
    }

    /** Runs the handler of an app number; returns the serialized answer (null = none). */
    byte[] dispatch(Session session, int number, byte[] info, Call.Mode mode) {
        if (number == ASYNC_REQUEST && mode == Call.Mode.SEND) {
            AsyncQueryMessageContract request = info == null || info.length == 0 ? null : ContractBase.getInstance(AsyncQueryMessageContract.class, info);
            if (request == null) {
                log("undecodable async query from " + session.headerUserID);
                return null;
            }
            AsyncQueryMessageContract reply = new AsyncQueryMessageContract();
            reply.ID = request.ID;
            reply.MessageType = request.MessageType;
            try {
                reply.Info = run(session, request.MessageType, request.Info, Call.Mode.ASYNC);
                reply.IsSuccess = true;
            } catch (Exception e) {
                reply.IsSuccess = false;
                reply.ErrorMsg = e instanceof Call.Failure ? e.getMessage() : String.valueOf(e);
            }
            push(session, ASYNC_RESPONSE, reply);
            return null;
        }
        try {
            return run(session, number, info, mode);
        } catch (Exception e) {
            log(number + " from " + session.headerUserID + " failed: " + e.getMessage());
            return null;
        }
    }

    private byte[] run(Session session, int number, byte[] info, Call.Mode mode) throws Exception {
        MessageHandler handler = handlers.get(number);
        if (handler == null) {
            log("no handler for " + number + " (" + mode + ") from " + session.headerUserID);
            throw new Call.Failure("not supported: " + number);
        }
        if (!session.isLoggedOn()) {
            throw new Call.Failure("not logged on");
        }
        log(number + " (" + mode + ") from " + session.userID);
        try {
            ContractBase answer = handler.handle(new Call(this, session, number, info));
            return answer == null ? null : answer.serialize();
        } catch (Call.Failure f) {
            throw f;
        } catch (Exception e) {
            System.err.println("[utu-server] handler " + number + " failed: " + e);
            e.printStackTrace();
            throw e;
        }
    }
}
