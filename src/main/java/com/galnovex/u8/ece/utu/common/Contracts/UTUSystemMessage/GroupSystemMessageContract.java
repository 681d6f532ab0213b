package com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

//    /// <summary>
//    /// 群通知消息
//    /// </summary>
public class GroupSystemMessageContract extends ContractBase {
    /// <summary>
    /// 数据来源模块，群操作，根据ModuleID判断是否是群操作
    /// </summary>
    public static final String ModuleId = "Group";
    /// <summary>
    /// 群操作类型，根据GroupOperationTypeEnum,1表示解散群，群信息只需要最基本的ID与Name，移出群及修改管理员，均需要最新群信息
    /// </summary>
    public int OperationType;
    /// <summary>
    /// 最新群ID
    /// </summary>
    public String GroupId;
    /// <summary>
    /// 最新群名称
    /// </summary>
    public String GroupName;
    /// <summary>
    /// 最新群管理员
    /// </summary>
    public String Manager;
    /// <summary>
    /// 移除群人员和主动退群用，不够这里直接反回退群的人，最新群成员信息
    /// </summary>
    public String ExitGroupUser;
}
