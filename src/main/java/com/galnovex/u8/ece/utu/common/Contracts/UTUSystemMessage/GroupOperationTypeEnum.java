package com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage;

//    /// <summary>
//    /// 群操作类型
//    /// </summary>
public class GroupOperationTypeEnum {
    /// <summary>
    /// 移出群时是需要群信息，群操作类型
    /// </summary>
    public static final int RemoveUser =0;
    /// <summary>
    /// 群解散群信息，只需要最基本的ID与Name，群操作类型
    /// </summary>
    public static final int DissovleGroup =1;
    /// <summary>
    /// 群修改管理员，需要群信息，群操作类型
    /// </summary>
    public static final int ChangedManager =2;
    /// <summary>
    /// 主动退群，需要群信息，群操作类型
    /// </summary>
    public static final int ExitGroup =3;
}
