// Part of the UTU server replacement (stubs/server), a stand-in for the real UTU server.
package com.galnovex.u8.ece.utu.stubs.server;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple1;

/** One incoming app message as a handler sees it: who sent it, its number, its payload, how it is answered. */
public class Call {
    public enum Mode {
        /** 201/202/205 or a reassembled 207: nothing is answered. */
        SEND,
        /** 203: answered by a 204 with the same message id. */
        SYNC,
        /** App number 3: answered by app number 4 with the same ID. */
        ASYNC
    }

    /** Thrown by {@link #fail(String)}: the async answer gets IsSuccess=false with this message. */
    public static class Failure extends RuntimeException {
        public Failure(String message) {
            super(message);
        }
    }

    private final UTUServer server;
    private final Session session;
    private final int number;
    private final byte[] info;

    Call(UTUServer server, Session session, int number, byte[] info) {
        this.server = server;
        this.session = session;
        this.number = number;
        this.info = info;
    }

    public UTUServer getServer() {
        return server;
    }

    public Store getStore() {
        return server.getStore();
    }

    /** Canonical code@system of the caller. */
    public String getUserID() {
        return session.getUserID();
    }

    public int getNumber() {
        return number;
    }

    public byte[] getInfo() {
        return info;
    }

    public <T extends ContractBase> T read(Class<T> type) {
        return info == null || info.length == 0 ? null : ContractBase.getInstance(type, info);
    }

    /** Item1 of a UTUTuple1 of the given type; null when absent. */
    public Object readItem1(Class<?> type) {
        if (info == null || info.length == 0) {
            return null;
        }
        UTUTuple1 t = UTUTuple1.getInstance(info, type);
        return t == null ? null : t.Item1;
    }

    public String readString() {
        return (String) readItem1(String.class);
    }

    public Integer readInteger() {
        return (Integer) readItem1(Integer.class);
    }

    /** Pushes a message to the calling connection. */
    public void push(int type, ContractBase contract) {
        server.push(session, type, contract);
    }

    public void fail(String message) {
        throw new Failure(message);
    }
}
