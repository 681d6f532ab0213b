/*
 * Wraps a list of AdditionalInfo entries; PersonInfo.getAdditionalInfosContacts builds one from
 * its own list.
 */
package com.galnovex.u8.ece.utu.common.Contracts.UserManager;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

import java.util.List;

//    /// <summary>
//    /// 附加值集合，方便PersonInfo数据解析
//    /// </summary>
public class AdditionalInfosContacts extends ContractBase {
    public List<AdditionalInfo> AdditionalInfos;
}
