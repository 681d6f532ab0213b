/*
 * Splits and rebuilds user identifiers made of a user code, a system code and a client type,
 * joined by the two separators from UTUCommonConfig. parse does the splitting and falls back to
 * defaults for missing parts; getFullUserID and getUserID join the parts back in lower case. The
 * CreateUserID overloads normalize a raw ID by parsing and rejoining it, and UserIDIsEquals
 * compares two IDs part by part. Outside the package, instances come from parse, since the
 * constructor is package-private and there are no setters.
 */
package com.galnovex.u8.ece.utu.common;

import android.annotation.SuppressLint;

/**
 * 系统用户标识 用户编码@系统编码#客户端类型
 */
@SuppressLint("DefaultLocale")
public class UserIDInfo {
    /**
     * 客户端类型
     */
    private String clientType;
    /**
     * 系统编码
     */
    private String systemCode;
    /**
     * 用户编码
     */
    private String userCode;

    /**
     * 给客户端使用的默认构造函数
     */
    UserIDInfo() {
        // These defaults hold until parse sets all three fields; userCode stays null here.
        systemCode = UTUCommonConfig.getDefaultSystemID();
        clientType = "PC";
    }

    /**
     * 获取用户编码
     *
     * @return 用户编码
     */
    public String getUserCode() {
        return userCode;
    }

    /**
     * 返回是否移动端标识
     *
     * @return 客户端类型不是PC时返回true
     */
    public boolean getIsMobile() {
        // Any client type other than PC, in any letter case, counts as mobile: "pc" is not mobile,
        // but "Android" is.
        return clientType.compareToIgnoreCase("PC") != 0;
    }

    /**
     * 获取系统编码
     *
     * @return 系统编码
     */
    public String getSystemCode() {
        return systemCode;
    }

    /**
     * 获取客户端类型
     *
     * @return 返回客户端类型
     */

    public String getClientType() {
        return clientType;
    }

    /**
     * 返回用户编码@系统编码#客户端类型 格式的用户标识
     *
     * @return 用户编码@系统编码#客户端类型 格式的用户标识
     */
    public String getFullUserID() {
        // Mobile IDs include the client type and PC IDs do not. Both are lower-cased, so user
        // "Bob" on system "S1" as PC gives "bob", the user separator, then "s1". A null userCode
        // appears as the text "null".
        if (getIsMobile()) {
            return new StringBuilder(String.valueOf(userCode)).append(UTUCommonConfig.getUserIDSplitChar()).append(systemCode).append(UTUCommonConfig.getUserIDTypeSplitChar()).append(clientType).toString().toLowerCase();

        }

        return new StringBuilder(String.valueOf(userCode)).append(UTUCommonConfig.getUserIDSplitChar()).append(systemCode).toString().toLowerCase();
    }

    /**
     * 返回用户编码@系统编码 格式的用户标识
     *
     * @return 用户编码@系统编码 格式的用户标识
     */
    public String getUserID() {

        // Equal to the PC form of getFullUserID whatever the client type is.
        return new StringBuilder(String.valueOf(userCode)).append(UTUCommonConfig.getUserIDSplitChar()).append(systemCode).toString().toLowerCase();
    }

    /**
     * 解析一个用户标识,支持用户编码@系统编码#客户端类型 和用户编码@系统编码两种格式
     *
     * @param userID 用户标识 字符串
     * @return 返回UserIDInfo ,内容为解析的客户信息
     */
    public static UserIDInfo parse(String userID) {
        // Passes an empty default system code and PC as the client type. The three-argument form
        // then decides the system fallback through Utils.isNullOrEmpty.
        return parse(userID,
                "",
                "PC");
    }

    /**
     * 解析一个用户标识,支持用户编码@系统编码#客户端类型 和用户编码两种格式
     *
     * @param userID            用户标识 字符串
     * @param defaultSysCode    默认系统编码
     * @param defaultClientType 默认客户端类型编码
     * @return 返回UserIDInfo ,内容为解析的客户信息
     */
    public static UserIDInfo parse(String userID, String defaultSysCode, String defaultClientType) {
        UserIDInfo u;
        String _sysCode;

        // Null or empty input returns null.
        if (userID == null || userID.isEmpty()) {
            return null;
        }

        u = new UserIDInfo();
        //分离@后的用户编码和系统编码
        if (userID.contains(UTUCommonConfig.getUserIDSplitChar())) {
            // lastIndexOf splits at the final user separator, so a user code that itself contains
            // the separator keeps everything before the last one.
            int n = userID.lastIndexOf(UTUCommonConfig.getUserIDSplitChar());
            u.userCode = userID.substring(0, n);
            _sysCode = userID.substring(n + 1);
        } else {
            u.userCode = userID;
            // With no system part, the given default is used; if Utils.isNullOrEmpty reports that
            // default empty, the configured default system ID is used instead.
            if (Utils.isNullOrEmpty(defaultSysCode)) {
                _sysCode = UTUCommonConfig.getDefaultSystemID();
            } else {
                _sysCode = defaultSysCode;
            }
        }
        //分离#后的系统编号和客户端类型
        if (_sysCode.contains(UTUCommonConfig.getUserIDTypeSplitChar())) {
            // The client type is split off whichever system part was chosen, including a default
            // that contains the type separator. Without that separator, defaultClientType applies.
            int n = _sysCode.lastIndexOf(UTUCommonConfig.getUserIDTypeSplitChar());
            u.systemCode = _sysCode.substring(0, n);
            u.clientType = _sysCode.substring(n + 1);
        } else {
            u.systemCode = _sysCode;
            u.clientType = defaultClientType;
        }

        return u;
    }

    /**
     * 创建用户标识
     *
     * @param userID 原始用户标识
     * @return 用户标识 用户编码@系统编码#客户端类型
     */
    public static String CreateUserID(String userID) {
        if (userID == null || userID.isEmpty()) {
            return "";
        }
        // Android counts as mobile, so the result includes the client type unless the input names
        // its own.
        return CreateUserID(userID, "", "Android");
    }

    /**
     * 创建用户标识
     *
     * @param userID     原始用户标识
     * @param clientType 如果用户标识未包含客户端类型，使用此参数系指定
     * @return 用户标识 用户编码@系统编码#客户端类型
     */
    public static String CreateUserID(String userID, String clientType) {
        if (userID == null || userID.isEmpty()) {
            return "";
        }
        return CreateUserID(userID, "", clientType);
    }

    /**
     * 创建用户标识
     *
     * @param userID     原始用户标识
     * @param defaultSys 如果用户标识未包含系统标识，使用此参数系指定
     * @param defaultCT  如果用户标识未包含客户端类型，使用此参数系指定
     * @return 用户标识 用户编码@系统编码#客户端类型
     */
    public static String CreateUserID(String userID, String defaultSys, String defaultCT) {
        if (userID == null || userID.isEmpty()) {
            return "";
        }
        // parse returns null only for null or empty input, which is already excluded above.
        UserIDInfo uid = parse(userID, defaultSys, defaultCT);
        if (uid == null) {
            return "";
        }

        return uid.getFullUserID();
    }

    /**
     * 判断两个用户标识是否表示同一个用户
     *
     * @param userID1             用户标识1
     * @param userID2             用户标识2
     * @param checkLoginClientType 是否检查客户端
     * @return 如果系统编码，用户编码一致都认为 是同一个用户，如果在checkLoginClientType 为true时
     * 同时需要客户端类型一致才认为是同一个用户
     */
    public static boolean UserIDIsEquals(String userID1, String userID2, boolean checkLoginClientType) {
        // Strings equal ignoring case match at once, even if they are not well formed.
        if (Utils.CompareStringIgnoreCase(userID1, userID2) == 0) {
            return true;
        }

        if (Utils.isNullOrEmpty(userID1) || Utils.isNullOrEmpty(userID2)) {
            return false;
        }

        // Both IDs are parsed with PC as the default client type. So an ID without a type equals
        // the same ID ending in the type separator plus "pc", even when checkLoginClientType is
        // true.
        UserIDInfo ud1 = parse(userID1);
        UserIDInfo ud2 = parse(userID2);

        // Compares the system code, then the client type (only if requested), then the user code,
        // ignoring case; the first mismatch returns false.
        if (Utils.CompareStringIgnoreCase(ud1.systemCode, ud2.systemCode) != 0) {
            return false;
        }

        if (checkLoginClientType && Utils.CompareStringIgnoreCase(ud1.clientType, ud2.clientType) != 0) {
            return false;
        }

        if (Utils.CompareStringIgnoreCase(ud1.userCode, ud2.userCode) != 0) {
            return false;
        }

        return true;
    }
}
