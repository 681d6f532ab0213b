package com.galnovex.u8.ece.utu.common.Contracts.ChatManager;

import java.util.Date;

/**
 * 近期消息实体
 * 
 */
public class RecentMsgEntity {
	/**
	 * 头像ID
	 */
	public int photoId;
	/**
	 * 名称
	 */
	public String Name;
	/**
	 * 上次消息
	 */
	public String lastMsg;
	/**
	 * 最新消息时间
	 */
	public Date time;
	/**
	 * 未读消息数量
	 */
	public int unreadMsgCount;

	/**
	 * 附加ID
	 */
	public String AdditionalKey;
	/**
	 * 附加类型
	 */
	public int AdditionalType;

	/**
	 * 联系人ID
	 */
	public String chatId;
}
