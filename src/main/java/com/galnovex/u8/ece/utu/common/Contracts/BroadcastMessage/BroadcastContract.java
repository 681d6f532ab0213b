package com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

import java.util.ArrayList;
import java.util.Date;

/**
 * 系统广播
 * 
 */
public class BroadcastContract extends ContractBase {

	/**
	 * 消息ID
	 */
	public String MessageID;

	/**
	 * 消息标题
	 */
	public String Title;

	/**
	 * 消息内容
	 */
	public String Msg;

	/**
	 * 消息类型
	 */
	public int MsgType;

	/**
	 * 发起者
	 */
	public String SourceUserID;

	/**
	 * 接受者ID集合，也就是接受者集合
	 */
	public ArrayList<BroadcastUserContract> TargetUserIDs;

	/**
	 * 发送时间
	 */
	public Date SendTime;

	/**
	 * 其他信息
	 */
	public BroadcastAdditionalContract Additional;

}
