/*
 * Carries a batch of unread message contracts, and MsgList starts as an empty list rather than
 * null.
 */
package com.galnovex.u8.ece.utu.common.Contracts.UTUMessageCenter;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

import java.util.ArrayList;
import java.util.List;

public class MaMessageListContract extends ContractBase {
    /// <summary>
    /// 未读消息
    /// </summary>
    public List<MaMessageContract> MsgList =new ArrayList<MaMessageContract>();
}
