/*
 * Describes one chat: ID, name, owner, member and role lists, last message, contact time, type and
 * unread count. Members and roles can be loaded from and written back to comma-separated strings,
 * and equality rests only on ChatID, compared ignoring case.
 */
package com.galnovex.u8.ece.utu.common.Contracts.GroupManager;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 聊天信息契约
 * 
 */
public class ChatInfoContract extends ContractBase {

	/**
	 * 聊天标识
	 */
	public String ChatID;

	/**
	 * 聊天名称
	 */
	public String ChatName;

	/**
	 * 群主
	 */
	public String SuperManager;
	
	/**
	 * 组人
	 */
	public List<String> Users = new ArrayList<String>();
	
	/**
	 * 团队成员类型
	 */
	public List<String> UserRoles = new ArrayList<String>();
	/**
	 * 最后消息
	 */
	public String LastMessage;

	/**
	 * 联系时间
	 */
	public Date ContactTime = null;

	/**
	 * 聊天类型
	 * ChatInfoType
	 */
	public int ChatType = 1;

	/**
	 * Null or empty gives ""; several entries are comma-joined and the trailing comma cut.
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
	
	/**
	 * Comma-joins UserRoles the same way; an empty list yields "".
	 */
	public String getUsersRoleStr(){
		if(UserRoles.size()>0){
			String userRoles="";
			for(String userRole:UserRoles){
				userRoles+=userRole+",";
			}
			return userRoles.substring(0, userRoles.length()-1);
		}else{
			return "";
		}
	}

	public int UnReadMsgCount = 0;
	
	/**
	 * Appends to Users rather than replacing it, so calling twice adds both sets. Input without a
	 * comma is added whole; otherwise split drops trailing empty pieces, so "a,b," adds a and b
	 * while "a,,b" also adds an empty string.
	 */
	public void setUsers(String userStr){
		if(Utils.isNullOrEmpty(userStr)==false){
			if(!userStr.contains(",")){
				Users.add(userStr);
			}else{
				String[] userStrArray = userStr.split(",");
				if(userStrArray.length>0){
					for(String user:userStrArray){
						Users.add(user);
					}
				}
			}
		}
	}
	
	/**
	 * Same parsing as setUsers, appending into UserRoles.
	 */
	public void setUsersRoles(String userRoleStr){
		if(Utils.isNullOrEmpty(userRoleStr)==false){
			if(!userRoleStr.contains(",")){
				UserRoles.add(userRoleStr);
			}else{
				String[] userRoleArray = userRoleStr.split(",");
				if(userRoleArray.length>0){
					for(String userRole:userRoleArray){
						UserRoles.add(userRole);
					}
				}
			}
		}
	}
	
	@Override
	public boolean equals(Object o) {
		if(this==o){
			return true;
		}else if(o==null||this.ChatID==null){
			return false;
		}else if(o instanceof ChatInfoContract){
			ChatInfoContract chatInfoContract=(ChatInfoContract)o;
			if(this.ChatID.equalsIgnoreCase(chatInfoContract.ChatID)){
				return true;
			}else{
				return false;
			}
		}
		return false;
	}
	
	/**
	 * A null ChatID hashes as the empty string.
	 */
	@Override
	public int hashCode() {
		int no = "".hashCode();
		if (ChatID == null) {
			return no;
		} else {
			return ChatID.hashCode();
		}
	}
}
