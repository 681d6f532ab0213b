package com.galnovex.u8.ece.utu.common.Contracts.UserManager;

//    /// <summary>
//    /// 优您推本地客户端登录的操作枚举，用于帐号中心下载数据时方便处理
//    /// </summary>
public enum UTUClientLoginActionEnum {
    /// <summary>
    /// 不做任何操作
    /// </summary>
    None,
    /// <summary>
    /// 重新登录，只针对本地数据与本地客户端数据一致才行
    /// </summary>
    Relogin,

    /// <summary>
    /// 重新登录，替换老的UserID
    /// </summary>
    ReloginAndReplaceOldUserID,
}
