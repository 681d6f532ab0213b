/*
 * Minimal user record: id, name and user type, as held in SimpleDeptInfo trees.
 */
package com.galnovex.u8.ece.utu.common.Contracts.UserManager;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

//    /// <summary>
//    /// 用户的简单信息
//    /// </summary>
public class SimplePersonInfo extends ContractBase {
    /**
     * 用户UserID
     */
    public String UserId;
    /**
     * 用户名称
     */
    public String UserName;

    /**
     * Has no default, so it stays null until set.
     */
    public UserTypeEnum UserType;
}
