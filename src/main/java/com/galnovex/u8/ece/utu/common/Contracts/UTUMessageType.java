/*
 * Defines int codes for message channels: 1 for system information, 101 for chat, 201 for user
 * management and 301 for group management. Codes 400 through 900 cover the upgrade, U8 helper, U8,
 * base service, broadcast and multimedia managers.
 */
package com.galnovex.u8.ece.utu.common.Contracts;

/**
 * Holds only static final ints and has no instance state.
 */
public class UTUMessageType {

    /**
     * UTU系统信息
     */
    public final static int UTUSystemMessageType = 1;

    /**
     * 用户管理
     */
    public final static int UserManagerMessageTypeEnum = 201;

    /**
     * 聊天
     */
    public final static int ChatMessageTypeEnum = 101;

    /**
     * 组织管理器
     */
    public final static int GroupManagerMessageTypeEnum = 301;

    /**
     * UTU升级管理器TYPE
     */
    public final static int UTUUpgradeMessageTypeEnum = 400;

    /**
     * U8助手管理器TYPE
     */
    public final static int U8HelperMessageTypeEnum = 500;

    /**
     * U8管理器TYPE
     */
    public final static int U8MessageTypeEnum = 600;

    /**
     * 基础服务管理器TYPE
     */
    public final static int UTUMessageTypeEnum = 700;

    /**
     * 广播服务管理器TYPE
     */
    public final static int BroadcastMessageTypeEnum = 800;

    /**
     * 多媒体服务管理器
     */
    public final static int MultimediaManagerTypeEnum = 900;

}
