package com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

/**
 * 系统广播额外信息
 * 
 */
public class BroadcastAdditionalContract extends ContractBase {

	/**
	 * 超链接
	 */
	public String HyperLink;
}
