/*
 * Lists the user IDs added to and removed from one group.
 */
package com.galnovex.u8.ece.utu.common.Contracts.GroupManager;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

import java.util.List;

/**
 * 群成员变更契约
 *
 */
public class GroupMemberChanageContract extends ContractBase {
	public GroupIDContract GroupID;
	
    public List<String> AddUsers;
    
    public List<String> RemoveUsers;
}
