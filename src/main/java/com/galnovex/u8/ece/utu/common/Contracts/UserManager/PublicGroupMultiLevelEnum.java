package com.galnovex.u8.ece.utu.common.Contracts.UserManager;

//    /// <summary>
//    /// 根据多级目录，选择查询分级解析枚举
//    /// </summary>
public  enum PublicGroupMultiLevelEnum {
    /// <summary>
    /// 自适应，根据查询结果自动判断要不要分多级查询
    /// </summary>
    Auto,
    /// <summary>
    /// 仅查单一部门，基本用于从CRM读取
    /// </summary>
    Single,
    /// <summary>
    /// 必须多级查询，用多级查询，一般用U8时使用
    /// </summary>
    Multiple,
}
