/*
 * Holds the protocol constants shared by the communication layer: fixed values, a policy for a
 * busy channel, client platform codes and the wire codes of every message type. Each enum stores
 * its code in a field set by a private constructor. ActionTypeOnChannelIsBusy and MessageType also
 * map a code back to their constant.
 */
package com.mivetec.es.communicate.common;

public class Consts {
    public static final int DYNAMIC_BUFFER_LEN = 128;
    public static final int OVERTIME = 2000;
    public static final String SYSTEM_ID = "_0";

    public enum ActionTypeOnChannelIsBusy {
        CONTINUE(0),
        DISCARD(1);
        
        private int value;

        private ActionTypeOnChannelIsBusy(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * A linear scan over all constants that returns null for a code it does not recognise; for
         * example 1 gives DISCARD and 2 gives null.
         */
        public static ActionTypeOnChannelIsBusy getActionTypeByCode(int code) {
            for (ActionTypeOnChannelIsBusy item : values()) {
                if (item.getValue() == code) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Each platform is sent as a single byte, numbered 0 to 6 in declaration order.
     */
    public enum ClientType {
        
        DOT_NET((byte) 0),
        SILVER_LIGHT((byte) 1),
        WINDOWS_PHONE((byte) 2),
        FLASH((byte) 3),
        IOS((byte) 4),
        ANDROID((byte) 5),
        OTHER((byte) 6);
        
        private byte type;

        private ClientType(byte type) {
            this.type = type;
        }

        public byte getType() {
            return this.type;
        }
    }

    /**
     * These short values are the message-type field of the Header. ClientMessageHandler compares
     * incoming header types against getType() to decide which frames go to the event queue. The
     * constants are not declared in numeric order, so code must look them up by value, never by
     * ordinal.
     */
    public enum MessageType {
        REQ_OR_RESP_LOGON((short) 112),
        REQ_KICK_OUT((short) 108),
        REQ_OR_RESP_MY_IP((short) 101),
        REQ_OR_RESP_ONLINE_USERS((short) 110),
        REQ_OR_RESP_IF_USER_ONLINE((short) 111),
        REQ_PING((short) 102),
        REQ_PING_ACK((short) 103),
        REQ_HEART_BEAT((short) 104),
        BE_KICKED_OUT_NOTIFY((short) 109),
        BE_FORCED_OUT_NOTIFY((short) 105),
        ASYN_NORMAL_MESSAGE((short) 201),
        SYN_NORMAL_MESSAGE((short) 202),
        SYN_REQ((short) 203),
        SYN_RESP((short) 204),
        BLOB((short) 207),
        ACK_REQ((short) 205),
        ACK_RESP((short) 206),
        FRIEND_ONLINE_NOTIFY((short) 501),
        REQ_OR_RESP_FRIENDS((short) 502),
        GROUP_MENBER_ONLINE_NOTIFY((short) 609),
        GROUP_MENBER_OFFLINE_NOTIFY((short) 608),
        REQ_OR_RESP_GROUP_MEMBERS((short) 610),
        REQ_OR_NOTIFY_BROADCAST((short) 612);
        
        private short type;

        private MessageType(short type) {
            this.type = type;
        }

        public short getType() {
            return this.type;
        }

        /**
         * Returns the first constant whose short code equals messageType, or null for an unknown
         * type; for example 204 gives SYN_RESP.
         */
        public static MessageType getMessageTypeByCode(short messageType) {
            for (MessageType item : values()) {
                if (item.getType() == messageType) {
                    return item;
                }
            }
            return null;
        }
    }
}
