package com.galnovex.u8.ece.utu.common.Contracts.GroupManager;

/**
 * 聊天信息类型
 *
 */
public class ChatInfoType {
	/**
	 * 普通组
	 */
	public static final int Normal=1;
	/**
	 * 讨论组
	 */
	public static final int Discussion=2;
	/**
	 * 单据讨论组
	 */
	public static final int DocDiscussion = 3;
	
	/**
	 * 广播消息
	 */
	public static final int Broadcast=4;

	
	/**
	 * 移动端自己的消息
	 */
	public static final int MaMessage=5;
}
