package com.galnovex.u8.ece.utu.common.Contracts.UserManager;

//    /// <summary>
//    /// 用户类型
//    /// </summary>
public enum PersonTypeEnum {

    /// <summary>
    /// 内部员工
    /// </summary>
    InternalUsers,
    /// <summary>
    /// 外部联系人
    /// </summary>
    ExternalUsers,
}
