package com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

import java.util.List;

/**
 * 系统广播包
 * 
 */
public class BroadcastPackageContract extends ContractBase {

	/**
	 * 广播列表
	 */
	public List<BroadcastContract> BroadcastContractsList;

}
