package com.galnovex.u8.ece.utu.common.Contracts.UTUMessageCenter;

/**
 * Int message-type codes 719 to 722 for the message center, compared as raw numbers.
 */
public class UTUMessageCenterTypeEnum {
    /// <summary>
    /// 优您推消息中心新消息
    /// </summary>
    public static final int CreateMaMessage =719;
    /// <summary>
    /// 优您推消息中心新消息抵达
    /// </summary>
    public static final int MaMessageArrivedInServer =720;
    /// <summary>
    /// 优您推消息中心新消息获取未读消息统计信息
    /// </summary>
    public static final int GetMaMessageSumInfo =721;
    /// <summary>
    /// 优您推消息中心更新消息序号
    /// </summary>
    public static final int UpdateMaMessageReadCount =722;
}
