/*
 * Integer codes for chat message kinds, numbered 101 to 116 in sequence; as plain int constants
 * rather than an enum, they are compared and sent as raw numbers, so no two may share a value.
 */
package com.galnovex.u8.ece.utu.common.Contracts.ChatManager;

/**
 * A new kind needs a number not already listed here, such as 117, to stay distinguishable from the
 * others.
 */
public class ChatMessageType
{
	/**
	 * 普通消息
	 */
	public static final int OrdinaryMessage = 101;
	/**
	 * 系统消息
	 */
	public static final int SystemMessage = 102;
	/**
	 * 离线消息
	 */
	public static final int OffineMessage = 103;
	/**
	 * 获取留言消息
	 */
	public static final int GetLeaveMessage = 104;

	/**
	 * 讨论组消息
	 */
	public static final int DiscussMessage = 105;

	/**
	 * 保存留言图像
	 */
	public static final int SaveLeaveImg = 106;

	/**
	 * 获取留言图像
	 */
	public static final int GetLivaeImg = 107;

	/**
	 * 讨论组图片消息
	 */
	public static final int DiscussImage = 108;

	/**
	 * 离线消息包
	 */
	public static final int OfflineMessagePackage = 109;

	/**
	 * 获取离线消息包
	 */
	public static final int GetOfflineMessagePackage = 110;

	/**
	 * 图片消息
	 */
	public static final int NormalImage = 111;

	/**
	 * 查询图片
	 */
	public static final int QueryImage = 112;

	/**
	 * 移动端离线消息
	 */
	public static final int OfflineMessageForMobile = 113;

	/**
	 * 语音消息
	 */
	public static final int NormalAudio = 114;

	/**
	 * 讨论组语音消息
	 */
	public static final int DiscussAudio = 115;

	/**
	 * 同步消息
	 */
	public static final int SynchroMessages = 116;

}
