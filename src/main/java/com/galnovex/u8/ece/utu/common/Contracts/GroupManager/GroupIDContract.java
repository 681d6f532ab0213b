/*
 * Identifies a group by UID, with its name, type, source and display name; equality and hashing
 * use the UID only.
 */
package com.galnovex.u8.ece.utu.common.Contracts.GroupManager;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Utils;

/**
 * 群组ID契约
 * 
 */
public class GroupIDContract extends ContractBase {

	/**
	 * 唯一标识
	 */
	public String UID;

	/**
	 * 群组名称
	 */
	public String Name;

	/**
	 * 群组类型
	 */
	public GroupTypeEnum GroupType;

	/**
	 * 数据来源
	 */
	public String DataSource;

	/**
	 * 显示名称
	 */
	public String DisplayName;

	/**
	 * UIDs are compared ignoring case, and two null UIDs count as equal.
	 */
	@Override
	public boolean equals(Object gorupID) {
		if (gorupID instanceof GroupIDContract) {
			GroupIDContract g=(GroupIDContract)gorupID;
			if(g!=null)
			{
				return this.UID == null ? g.UID == null : this.UID.equalsIgnoreCase(g.UID);
			}
		} 
		return false;
	}

	/**
	 * A null or empty UID hashes to 0, otherwise to the UID's own hash.
	 */
	@Override
	public int hashCode() {
		int no=0;
		if(Utils.isNullOrEmpty(UID))
		{
			return no;
		}
		else
		{
			return this.UID.hashCode();
		}
	}
}
