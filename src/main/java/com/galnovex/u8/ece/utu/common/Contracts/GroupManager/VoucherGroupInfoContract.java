package com.galnovex.u8.ece.utu.common.Contracts.GroupManager;

/**
 * 凭证群组信息契约
 * 
 */
public class VoucherGroupInfoContract extends GroupInfoContract {

	/**
	 * 凭证信息
	 */
	public VoucherInfoContract VoucherInfo;

}
