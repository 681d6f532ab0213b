/*
 * Names a group and its super manager for a manager-change message.
 */
package com.galnovex.u8.ece.utu.common.Contracts.GroupManager;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

/**
 * 群管理已改变契约
 * 
 */
public class GroupManagerChangedContract extends ContractBase {
	
	public String GroupId;
	
	public String SuperManager;

}
