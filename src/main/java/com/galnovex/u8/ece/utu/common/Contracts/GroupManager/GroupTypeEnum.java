package com.galnovex.u8.ece.utu.common.Contracts.GroupManager;

/**
 * 群组枚举
 *
 */
public enum GroupTypeEnum {
	
	/**
	 * 从属于凭证的群
	 */
	Voucher,
	
	/**
	 * 普通讨论组
	 */
	Normal;
}
