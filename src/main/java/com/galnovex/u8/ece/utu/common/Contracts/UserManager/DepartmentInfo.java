package com.galnovex.u8.ece.utu.common.Contracts.UserManager;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

//    /// <summary>
//    /// 部门信息，对应于TEX_Dept表字段
//    /// </summary>
public class DepartmentInfo extends ContractBase {

    /// <summary>
    /// 部门ID
    /// </summary>
    public String ID;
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
    /// <summary>
    /// 上级部门编码
    /// </summary>
    public String SupDeptCode;
    /// <summary>
    /// 上级部门名称
    /// </summary>
    public String SupDeptName;
    /// <summary>
    /// 上级部门ID
    /// </summary>
    public String SupDeptID;
    /// <summary>
    /// 附加信息
    /// </summary>
    public String Additional;
    /// 在线人数
    public int OnlineCount;
    /// 总用户数
    public int UserCount;
}
