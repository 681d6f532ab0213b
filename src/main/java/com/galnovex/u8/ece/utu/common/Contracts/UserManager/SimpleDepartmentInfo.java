package com.galnovex.u8.ece.utu.common.Contracts.UserManager;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

//    /// <summary>
//    /// 部门信息，简洁版本
//    /// </summary>
public class SimpleDepartmentInfo extends ContractBase {

    /// <summary>
    /// 部门名称
    /// </summary>
    public String Name;
    /// <summary>
    /// 部门编码
    /// </summary>
    public String Code;
    /// <summary>
    /// 部门系统代码，即来自CRM或U8
    /// </summary>
    public String SystemCode;
}
