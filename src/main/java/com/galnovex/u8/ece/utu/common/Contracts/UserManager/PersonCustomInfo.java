package com.galnovex.u8.ece.utu.common.Contracts.UserManager;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

//    /// <summary>
//    /// 显示用户的额外信息
//    /// </summary>
public class PersonCustomInfo extends ContractBase {
    /**
     * 个人UserID
     */
    public String UserId;
    /**
     * 个人头像信息
     */
    public byte[] PhotoImage;
    /**
     * 个人头像类型，默认链表头像
     */
    public int PhotoType = 0;
    /**
     * 个人头像名称
     */
    public String PhotoName = "portrait_original_default_none";
}
