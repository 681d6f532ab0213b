package com.galnovex.u8.ece.utu.common.Contracts;

/**
 * 在线状态枚举类型
 */
public enum OnlineStateEnum {
    /**
     * 离线
     */
    offline,
    /**
     * 离开
     */
    leave,
    /**
     * 繁忙
     */
    busy,
    /**
     * 在线
     */
    online,
    /**
     * 隐身
     */
    hide,
}
