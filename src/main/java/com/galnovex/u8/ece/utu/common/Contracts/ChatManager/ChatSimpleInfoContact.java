/*
 * Summary of a chat, with its member ID list and a helper that flattens that list to one string.
 */
package com.galnovex.u8.ece.utu.common.Contracts.ChatManager;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupTypeEnum;

import java.util.Date;
import java.util.List;

/**
 * 聊天Simple基础信息契约
 * 
 */
public class ChatSimpleInfoContact extends ContractBase {

	/**
	 * 聊天标识
	 */
	public String ChatID;

	/**
	 * 聊天名称
	 */
	public String ChatName;

	/**
	 * 聊天用户
	 */
	public List<String> Users;

	public GroupTypeEnum GroupType;

	/**
	 * 更新时间
	 */
	public Date UpdateTime;

	public int OfflineMsgCount;

	/**
	 * Null or empty Users gives ""; one entry is returned as is; several get a comma each and the
	 * last is cut, so [a, b] gives "a,b," then "a,b".
	 */
	public String getUsersStr() {
		String id = "";
		if (Users == null) {
			id = "";
		} else if (Users.size() <= 0) {
			id = "";
		} else if (Users.size() == 1) {
			id = Users.get(0);
		} else {
			for (String user : Users) {
				id += user + ",";
			}
			id = id.substring(0, id.length() - 1);
		}
		return id;
	}

}
