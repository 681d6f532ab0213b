/*
 * Result of creating a group: success flag, error text and the new group's ID.
 */
package com.galnovex.u8.ece.utu.common.Contracts.GroupManager;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

public class CrateGroupReturnContract extends ContractBase {
	
	public boolean IsSuccess;
	
	public String ErrorMessage;
	
	public GroupIDContract GroupID;
}
