/*
 * Arguments for updating unread messages, identified by user, app and account.
 */
package com.galnovex.u8.ece.utu.common.Contracts.UTUMessageCenter;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

//    /// <summary>
//    /// 未读消息更新传入参数
//    /// </summary>
public class MaMessageUpdateContractArgus extends ContractBase {
    public String UserId;
    public String AppId;
    public String Account;
}
