package com.galnovex.u8.ece.utu.common.Contracts.GroupManager;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.ContactGroupInfo;

import java.util.ArrayList;

/**
 * 群组信息表契约
 *
 */
public class GroupInfoListContract extends ContractBase {

	/**
	 * 群组信息List
	 */
	public ArrayList<ContactGroupInfo> GroupInfos;

}
