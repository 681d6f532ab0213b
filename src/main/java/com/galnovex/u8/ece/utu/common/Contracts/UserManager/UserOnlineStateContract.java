/*
 * Data holder for a change in a user's online state, with the state before and after.
 */
package com.galnovex.u8.ece.utu.common.Contracts.UserManager;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.OnlineStateEnum;

public class UserOnlineStateContract extends ContractBase {
	public String UserID;
	public OnlineStateEnum OldOnlineState;
	public OnlineStateEnum OnlineState;
}
