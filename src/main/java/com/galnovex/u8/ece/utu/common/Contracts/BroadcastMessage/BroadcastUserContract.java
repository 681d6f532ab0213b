package com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

import java.util.Date;

/**
 * 系统广播用户关系
 * 
 */
public class BroadcastUserContract extends ContractBase {

	/**
	 * 用户ID
	 */
	public String UserID;

	/**
	 * 发送状态
	 */
	public BroadcastSendStateEnum SendState;

	/**
	 * 阅读状态
	 */
	public BroadcastReadStateEnum ReadState;

	/**
	 * 阅读时间
	 */
	public Date ReadTime;
}
