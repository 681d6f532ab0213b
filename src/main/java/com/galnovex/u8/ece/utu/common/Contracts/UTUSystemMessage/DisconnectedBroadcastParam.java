/*
 * Serializable payload for the disconnect broadcast: a text message plus the reason as a
 * DisconnectTypeEnum value.
 */
package com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage;

import java.io.Serializable;

//    /// <summary>
//    /// 断线广播的载体对象
//    /// </summary>
public class DisconnectedBroadcastParam implements Serializable {
    public String Msg;
    public DisconnectTypeEnum DisconnectType;
}
