package com.galnovex.u8.ece.utu.common.Contracts;

import java.util.List;

/**
 * 离线消息包
 */
public class MobileOfflineMsgsContract extends ContractBase {
    /**
     * 请求的聊天ID
     */
    public String ChatID;

    /**
     * 消息数
     */
    public int MsgCount;

    /**
     * 消息数据
     */
    public List<ChatMsgContact> Contacts;
}
