/*
 * Holds fixed settings for user identifiers, timeouts and message size behind static getters. The
 * separator getters give the characters that join the parts of a full user id.
 */
package com.galnovex.u8.ece.utu.common;

import com.mivetec.es.communicate.utils.GlobalUtil;

/**
 * UTU 公共配置
 */
public class UTUCommonConfig {
    /**
     * 用户编码与系统编码的分隔符
     */
    private static final String USER_ID_SPLIT_CHAR = "@";
    /**
     * 系统编码与客户端类型的分隔符
     */
    private static final String USER_ID_TYPE_SPLIT_CHAR = "#";
    /**
     * 默认系统编码(UU 用户)
     */
    private static final String DEFAULT_SYSTEM_ID = "utu";
    /**
     * 默认超时时间,单位秒
     */
    private static final int TIMEOUT_IN_SEC = 30;
    /**
     * 直接发送的消息最大长度,超过时分块发送
     */
    private static final int MAX_LENGTH_OF_MESSAGE = 64 * 1024;
    /**
     * 用户标识最大长度
     */
    private static final byte MAX_USER_ID_LENGTH = 100;

    public static String getUserIDSplitChar() {
        return USER_ID_SPLIT_CHAR;
    }

    public static String getUserIDTypeSplitChar() {
        return USER_ID_TYPE_SPLIT_CHAR;
    }

    public static String getDefaultSystemID() {
        return DEFAULT_SYSTEM_ID;
    }

    public static int getTimeoutInSec() {
        return TIMEOUT_IN_SEC;
    }

    /**
     * The limit is 64 * 1024 = 65536.
     */
    public static int getMaxLengthOfMessage() {
        return MAX_LENGTH_OF_MESSAGE;
    }

    /**
     * 获取接口用户的完整标识
     *
     * @param apiUser 接口用户编码
     * @return 用户编码@系统编码#客户端类型
     */
    public static String getAPIUserID(String apiUser) {
        return UserIDInfo.CreateUserID(apiUser);
    }

    /**
     * Must be called for the library-wide user id limit of 100 to take effect. The limit is stored
     * as a byte, which holds 100 because it is below 128.
     */
    public static void setMaxUserIDLength() {
        GlobalUtil.setMaxLengthOfUserID(MAX_USER_ID_LENGTH);
    }
}
