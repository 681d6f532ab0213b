/*
 * Holds one notification's data: sender name and ID, the Intent to fire, send time, type, summary,
 * picture details, and extra source IDs with a count.
 */
package com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage;

import android.content.Intent;

import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

import java.util.ArrayList;
import java.util.List;

/**
 * msgCount starts at 1 and sourceIDList starts empty rather than null.
 */
public class NotificationInfoContract extends ContractBase {

	/**
	 * 消息发送者名称
	 */
	public String sourceName;

	/**
	 * 通知对应的Intent
	 */
	public Intent intent;

	/**
	 * 消息来源ID
	 */
	public String sourceID;

	/**
	 * 消息发送时间
	 */
	public long time;

	/**
	 * 消息类型
	 */
	public int msgType;

	/**
	 * 信息摘要
	 */
	public String summaryMsg;

	/**
	 * 头像类型
	 */
	public int photoType = 0;

	/**
	 * 图像名称
	 */
	public String photoName;

	/**
	 * 多个消息来源
	 */
	public List<String> sourceIDList = new ArrayList<String>();

	/**
	 * 消息数量
	 */
	public int msgCount = 1;
}
