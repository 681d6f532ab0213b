/*
 * Holds int codes for message styles (normal 0, image 1, audio 2, share 3) and read states (unread
 * 0, read 1).
 */
package com.galnovex.u8.ece.utu.common.Contracts;

public class ChatMsgConstants {
    public static final int NORMAL = 0;
    public static final int IMAGE = 1;
    public static final int AUDIO = 2;
    public static final int SHARE = 3;
    public static final int UNREAD = 0;
    public static final int READ = 1;
}
