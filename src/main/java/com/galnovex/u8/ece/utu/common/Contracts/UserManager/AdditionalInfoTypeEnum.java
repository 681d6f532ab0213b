package com.galnovex.u8.ece.utu.common.Contracts.UserManager;

//    /// <summary>
//    /// 附加类型
//    /// </summary>
public enum AdditionalInfoTypeEnum {
    /**
     * 普通文本
     */
    Normal,
    /**
     * Email地址
     */
    Email,
    /**
     * 手机号码
     */
    PhoneNumber,
}
