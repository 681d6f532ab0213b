/*
 * Data holder for one user's settings: the default U8 account, user ID and password.
 */
package com.galnovex.u8.ece.utu.common.Contracts.UserManager;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

public class UserConfigContract extends ContractBase {
	public String UserID;
	public String DefaultU8Account;
	public String DefaultU8UserID;
	public String DefaultU8Password;

}
