package com.galnovex.u8.ece.utu.common.Contracts.GroupManager;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;

import java.util.ArrayList;

/**
 * 群组信息契约
 *
 */
public class GroupInfoContract extends ContractBase {
	/**
	 * 群组标识
	 */
	public GroupIDContract GroupID;

	/**
	 * 群组成员List
	 */
	public ArrayList<PersonInfo> Users;
}
