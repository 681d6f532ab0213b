/*
 * Defines the numeric codes for the kinds of information the Android client exchanges, with a
 * lookup from a code back to its constant.
 */
package com.mivetec.es.android.consts;

public class ClientConsts {

    public enum InformationType {
        CHART(0),
        CLIENT_CALL_SERVER(100),
        CLIENT_CALL_CLIENT(110),
        SERVER_CALL_CLIENT(120),
        CLIENT_SEND_BLOB_TO_SERVER(130),
        CLIENT_SEND_BLOB_TO_CLIENT(131),
        BROADCAST(150);
        
        private int type;

        private InformationType(int type) {
            this.type = type;
        }

        public int getType() {
            return this.type;
        }

        /**
         * Scans every constant in declaration order and returns the first whose code matches, or
         * null when none does; for example 131 gives CLIENT_SEND_BLOB_TO_CLIENT and 140 gives
         * null.
         */
        public static InformationType getInformationTypeByCode(int code) {
            for (InformationType item : values()) {
                if (item.getType() == code) {
                    return item;
                }
            }
            return null;
        }
    }
}
