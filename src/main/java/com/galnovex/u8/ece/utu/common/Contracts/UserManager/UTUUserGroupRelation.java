/*
 * Data holder tying a user to a department, with an order and job rank.
 */
package com.galnovex.u8.ece.utu.common.Contracts.UserManager;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

public class UTUUserGroupRelation extends ContractBase {
	public String DeptID;
	public int Order;
	public String JobRank;
	public String UserID;
}
