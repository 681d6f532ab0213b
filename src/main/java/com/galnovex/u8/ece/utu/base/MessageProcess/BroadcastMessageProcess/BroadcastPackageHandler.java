package com.galnovex.u8.ece.utu.base.MessageProcess.BroadcastMessageProcess;

import com.galnovex.u8.ece.utu.base.MsgProcessBase;
import com.galnovex.u8.ece.utu.base.R;
import com.galnovex.u8.ece.utu.base.db.BroadcastData;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.base.tran.TranObjectType;
import com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage.BroadcastContract;
import com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage.BroadcastMessageTypeEnum;
import com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage.BroadcastPackageContract;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.ChatInfoContract;
import com.galnovex.u8.ece.utu.common.MessageProcess.MsgArgus;
import com.galnovex.u8.ece.utu.common.Utils;

/**
 * 处理广播包类消息的处理类
 *
 */
public class BroadcastPackageHandler extends MsgProcessBase {

	@Override
	public int[] getProcessTypes() {
		int[] processType = {BroadcastMessageTypeEnum.BroadcastPackage.value()};
		return processType;
	}


	@Override
	public void Process(MsgArgus args) {
		if (args == null)
			return;
		BroadcastPackageContract contractPackage = ContractBase
				.getInstance(BroadcastPackageContract.class,args.Info);
		if (contractPackage != null) {
			if (contractPackage.BroadcastContractsList==null
					|| contractPackage.BroadcastContractsList.size()==0)
				return;
			BroadcastData bd = new BroadcastData(getApplication());
			boolean result = bd.insertBroadcast(contractPackage.BroadcastContractsList);
			BroadcastContract contract=bd.getLatestBroadcast();
			if (result) {
				ChatData chatData = new ChatData(getApplication());
				// 4: 系统广播会话类型
				String chatID = chatData.getChatID(4);
				// 更新chatInfo中的信息
				ChatInfoContract chatInfoContract = changeToChatInfoContract(contract);
				if (Utils.isNullOrEmpty(chatID)) {
					chatData.insertChatInfo(chatInfoContract);
					// 播包消息第一条需要特殊处理
					if(contractPackage.BroadcastContractsList.size()>1)
						chatData.addUnReadCount(chatInfoContract.ChatID, contractPackage.BroadcastContractsList.size()-1);
				} else {
					chatInfoContract.ChatID = chatID;
					// 首先更新信息
					chatData.updateChatInfo(chatInfoContract);
					// 然后添加未读数
					chatData.addUnReadCount(chatInfoContract.ChatID, contractPackage.BroadcastContractsList.size());
				}
				if(getApplication().getChatInfomMap().containsKey(chatInfoContract.ChatID))
					getApplication().getChatInfomMap().remove(chatInfoContract.ChatID);
				getApplication().getChatInfomMap().put(chatInfoContract.ChatID,chatData.getChatInfo(chatInfoContract.ChatID));
				chatData.close();
				broadcastResult(contract, TranObjectType.BROADCAST, args.getSourceID());
			}
		}
	}

	private ChatInfoContract changeToChatInfoContract(
			BroadcastContract contract) {
		ChatInfoContract chatInfoContract = new ChatInfoContract();
		// 设置消息ID
		chatInfoContract.ChatID = contract.MessageID;

		// 设置消息名称
		chatInfoContract.ChatName = getApplication().getResources().getString(R.string.systemBroadcast);
		// 设置消息类型
		chatInfoContract.ChatType = 4;
		// 设置消息发送日期
		chatInfoContract.ContactTime = contract.SendTime;
		// 设置消息最新的内容
		chatInfoContract.LastMessage = contract.Title;
		// 设置消息未读记录数
		chatInfoContract.UnReadMsgCount = 1;

		return chatInfoContract;
	}

}
