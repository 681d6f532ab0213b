/*
 * Bundle for synchronising messages: the messages themselves plus chat summaries for offline
 * messages and for discussion groups.
 */
package com.galnovex.u8.ece.utu.common.Contracts.ChatManager;

import com.galnovex.u8.ece.utu.common.Contracts.ChatMsgContact;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;

import java.util.List;

public class SynchroMessagesContact extends ContractBase
{
	/**
	 * 消息列表
	 */
	public List<ChatMsgContact> Msgs;

	/**
	 * 离线消息信息列表
	 */
	public List<ChatSimpleInfoContact> OfflineMsgInfos;

	/**
	 * 讨论组信息列表
	 */
	public List<ChatSimpleInfoContact> DisscussUIDs;

}
