/*
 * Send status of a chat message: succeeded, sending or failed.
 */
package com.galnovex.u8.ece.utu.common.Contracts;

public enum MessageSendedStateEnum {
    /**
     * 成功
     */
    Sucessed,
    /**
     * 发送中
     */
    Sending,
    /**
     * 失败
     */
    fial,
}
