package com.galnovex.u8.ece.utu.common.Contracts;

/**
 * 连接操作类型
 */
public enum LoginActinTypeEnum {
    /**
     * 连接
     */
    Login,
    /**
     * 获取服务器信息
     */
    GetServerInfo,

}
