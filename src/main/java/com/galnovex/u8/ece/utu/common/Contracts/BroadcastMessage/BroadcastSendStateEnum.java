package com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage;

/**
 * 系统广播发送状态
 * 
 */
public enum BroadcastSendStateEnum {
	/**
	 * 未发送
	 */
	Unsend,
	/**
	 * 已发送
	 */
	Sended
}
