/*
 * Wraps group and discussion-chat requests over a UTUClient, each identified by a numeric command
 * code. Results arrive in UTUCallback subclasses that decode the byte[] response and may write to
 * ChatData. They report through broadcastResult, which wraps the payload in a TranObject and sends
 * it as a broadcast limited to this package and guarded by MESSAGE_PERMISSION. Leaving and
 * dissolving a group share UTUTupleBooleanCallBack. It reports a (chatID, success) tuple, with
 * success false on timeout, error or an undecodable response.
 */
package com.galnovex.u8.ece.utu.base;

import android.content.Intent;

import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.base.tran.TranObject;
import com.galnovex.u8.ece.utu.base.tran.TranObjectType;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.ChatInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupIDContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupInfoListContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.VoucherInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple1;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple2;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.ContactGroupInfo;

import java.util.ArrayList;
import java.util.List;

public class UTUGroupManager {
	private UTUClient client;
	private UTUAppBase appBase;

	public UTUGroupManager(UTUClient client, UTUAppBase app) {
		this.client = client;
		this.appBase = app;
	}

	/**
	 * The caller's callback gets the raw response; unlike the one-argument overload, nothing is
	 * stored or broadcast here.
	 */
	public void getDisChatInfo(GroupIDContract contract, UTUCallback callBack) {
		client.asyncQuery(302, contract, callBack, 0);
	}
	
	public void addGroupMember(GroupIDContract groupIDContract, List<String> newUsers) {
		UTUTuple2<GroupIDContract, List<String>> tuple = new  UTUTuple2<GroupIDContract, List<String>>(groupIDContract, newUsers);
		// Sent with a null callback, so no reply is handled.
		client.send(303, tuple, null);
	}

	public void getDisChatInfo(GroupIDContract contract) {
		client.asyncQuery(302, contract, new UTUCallback() {

			@Override
			public void onComplete(byte[] response) {
				VoucherInfoContract voucherInfo = VoucherInfoContract
						.getInstance(VoucherInfoContract.class, response);
				ChatData chatData = new ChatData(appBase);
				// An undecodable response stores and broadcasts nothing. The chat ID and name come
				// from GouopID.
				if (voucherInfo != null) {
					// Store the discussion chat info
					ChatInfoContract chatContract = new ChatInfoContract();
					chatContract.ChatID = voucherInfo.GouopID.UID;
					chatContract.ChatName = voucherInfo.GouopID.Name;
					chatContract.Users = voucherInfo.Users;
					chatData.updateChatInfo(chatContract);
					// Also updates the chat's contact time.
					chatData.updateChatContactTime(voucherInfo.GouopID.UID);
					broadcastResult(voucherInfo,
							TranObjectType.UPDATE_DISCHATINFO);
				}

			}
		}, 0);
	}

	public void getDisChatInfoList(List<String> chatIdList) {
		GroupInfoListContract listContract = new GroupInfoListContract();
		listContract.GroupInfos = new ArrayList<ContactGroupInfo>();
		// Each ContactGroupInfo carries only its ID; an empty input list still sends the query.
		for (String chatId : chatIdList) {
			ContactGroupInfo info = new ContactGroupInfo();
			info.ID = chatId;
			listContract.GroupInfos.add(info);
		}
		client.asyncQuery(317, listContract,
				new UTUCallback() {

					@Override
					public void onComplete(byte[] response) {
						GroupInfoListContract groupList = GroupInfoListContract
								.getInstance(GroupInfoListContract.class,
										response);
						// Broadcasts only when at least one group comes back. The payload is an
						// empty ChatInfoContract, so receivers must reread ChatData.
						if (groupList != null
								&& groupList.GroupInfos != null
								&& groupList.GroupInfos.size() > 0) {
							ChatData chatData = new ChatData(appBase);
							chatData.updateChatInfoList(groupList.GroupInfos);
							broadcastResult(new ChatInfoContract(),
									TranObjectType.UPDATE_DISCHATINFO);
						}

					}

				}, 0);
	}

	public void ExitGroup(GroupIDContract groupID) {
		// A null groupID sends nothing and broadcasts nothing.
		if (groupID != null) {
			UTUTuple1<GroupIDContract> contract = new UTUTuple1<GroupIDContract>(
					groupID);
			client.asyncQuery(307, contract,
					new UTUTupleBooleanCallBack(groupID.UID,
							TranObjectType.GROUP_EXIT));
		}
	}


	public void dissolveGroup(GroupIDContract groupId) {
		if (groupId != null) {
			// Sends the bare GroupIDContract rather than a tuple, yet reports as GROUP_EXIT.
			// Receivers cannot tell a dissolve from a leave by type.
			client.asyncQuery(319,
					groupId, new UTUTupleBooleanCallBack(
							groupId.UID, TranObjectType.GROUP_EXIT));
		}
	}

	private class UTUTupleBooleanCallBack extends UTUCallback {
		TranObjectType type;
		String chatID;

		public UTUTupleBooleanCallBack(String chatID, TranObjectType type) {
			this.type = type;
			this.chatID = chatID;
		}

		@Override
		public void onComplete(byte[] response) {
			boolean result = false;
			// A null or undecodable response leaves result false.
			if(response != null){
				UTUTuple1<Boolean> tuple1 = UTUTuple1.getInstance(response,
						Boolean.class);
				if(tuple1 !=null)
					result = tuple1.Item1;
			}
			broadcastResult(new UTUTuple2<String, Boolean>(this.chatID, result),
					type);
		}

		@Override
		public void onTimeout() {
			broadcastResult(new UTUTuple2<String, Boolean>(this.chatID, false),
					type);
		}

		@Override
		public void onError(CallbackErrorTypeEnum errorType,
				String errorMessage) {
			broadcastResult(new UTUTuple2<String, Boolean>(this.chatID, false),
					type);
		}

	}

	private void broadcastResult(ContractBase contract, TranObjectType type) {
		TranObject<ContractBase> tranObject = new TranObject<ContractBase>(type);
		tranObject.setObject(contract);
		Intent broadCast = new Intent();
		broadCast.setAction("com.galnovex.u8.ece.utu.message");
		// setPackage limits delivery to this app's package, and the permission also requires
		// receivers to hold MESSAGE_PERMISSION.
		broadCast.setPackage(appBase.getPackageName());
		broadCast.putExtra("com.galnovex.u8.ece.utu.message.key",
				tranObject);
		appBase.sendBroadcast(broadCast, UTUAppBase.MESSAGE_PERMISSION);
	}

}
