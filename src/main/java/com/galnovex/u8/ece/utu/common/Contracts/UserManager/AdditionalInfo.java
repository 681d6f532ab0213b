package com.galnovex.u8.ece.utu.common.Contracts.UserManager;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

//    /// <summary>
//    /// 附加信息
//    /// </summary>
public class AdditionalInfo extends ContractBase {
    /**
     * 对应key值 默认都为""
     */
    public String Key;
    /**
     * 显示信息 默认显示信息
     */
    public String Text;
    /**
     * 显示值 默认显示值
     */
    public String Value;
    /**
     * 附加解析类型
     */
    public AdditionalInfoTypeEnum Type;
}
