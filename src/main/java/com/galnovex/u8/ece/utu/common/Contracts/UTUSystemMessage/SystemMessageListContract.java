/*
 * Wraps a list of system message contracts; List is not initialized here, so it stays null until
 * set.
 */
package com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

import java.util.List;

//    /// <summary>
//    /// 系统消息集合
//    /// </summary>
public class SystemMessageListContract extends ContractBase {
    public List<SystemMessageContract> List ;
}
