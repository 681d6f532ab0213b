package com.galnovex.u8.ece.utu.common.Contracts;

import java.util.List;

/**
 * 离线消息数据包
 */
public class MobileOfflineMsgPackageContract extends ContractBase {
    /**
     * 离线消息列表
     */
    public List<MobileOfflineMsgsContract> OfflineMsgs;
}
