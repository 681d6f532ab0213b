package com.galnovex.u8.ece.utu.common.Contracts.U8Helper;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

//    /// <summary>
//    /// U8账套的基本数据
//    /// </summary>
public class U8AccountInfoContract extends ContractBase {
    /// <summary>
    /// 账套号
    /// </summary>
    public String Code;
    /// <summary>
    /// 账套实际名称
    /// </summary>
    public String Name;
}
