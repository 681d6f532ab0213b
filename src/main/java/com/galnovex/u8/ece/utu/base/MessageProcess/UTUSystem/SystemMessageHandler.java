/*
 * Turns server system messages from the group module into local group chat notices. Process
 * decodes a SystemMessageContract, and dealWithContract Base64-decodes its Msg into a
 * GroupSystemMessageContract. Only operation types 2 and 3 go on to sendMessage, which builds a
 * type-105 ChatMsgContact whose text comes from getMsg. The group's discussion info is then
 * fetched asynchronously, and DisChatInfoCallBack either stores the group locally or redispatches
 * the notice as message type 105 when the chat already exists.
 */
package com.galnovex.u8.ece.utu.base.MessageProcess.UTUSystem;

import android.util.Base64;

import com.galnovex.u8.ece.utu.base.MsgProcessBase;
import com.galnovex.u8.ece.utu.base.R;
import com.galnovex.u8.ece.utu.base.UTUAppBase;
import com.galnovex.u8.ece.utu.base.UTUCallback;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.common.Contracts.ChatMsgContact;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupIDContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.VoucherInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.GroupSystemMessageContract;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.SystemMessageContract;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.UTUSystemMessageTypeEnum;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.common.MessageProcess.MsgArgus;
import com.galnovex.u8.ece.utu.common.Utils;

public class SystemMessageHandler extends MsgProcessBase {

	@Override
	public int[] getProcessTypes() {
		return new int[] { UTUSystemMessageTypeEnum.SystemMessage.value() };
	}

	@Override
	public void Process(MsgArgus args) {
		if (args == null || args.Info == null)
			return;
		SystemMessageContract contract = ContractBase.getInstance(
				SystemMessageContract.class, args.Info);
		// dealWithContract routes on SourceModuleID, so a missing or empty one is dropped here.
		if (contract == null || contract.SourceModuleID == null
				|| contract.SourceModuleID.length() == 0)
			return;
		dealWithContract(contract);
	}

	/**
	 * 处理内容
	 * 
	 * @param contract
	 *            系统消息Contract
	 */
	private void dealWithContract(SystemMessageContract contract) {
		// The match ignores case; messages from any other module are ignored.
		if (contract.SourceModuleID.equalsIgnoreCase("Group")) {
			// Msg holds the group contract as Base64 text, so it must be decoded before
			// deserializing.
			GroupSystemMessageContract temp = ContractBase.getInstance(
					GroupSystemMessageContract.class,
					Base64.decode(contract.Msg, Base64.DEFAULT));

			if (temp == null)
				return;
			// Types 0 and 1 have texts in getMsg but are not turned into notices on this path.
			switch (temp.OperationType) {
			// 更换管理员、退出群
			case 2:
			case 3:
				sendMessage(contract, temp);
				break;
			}
		}
	}

	private void sendMessage(SystemMessageContract sysContract,
			GroupSystemMessageContract groupContract) {
		// 构造消息
		ChatMsgContact chatMsgContact = new ChatMsgContact();
		// 群聊标识和群标识用相同的ID
		chatMsgContact.ChatID = groupContract.GroupId;
		// 构造群标识Contract
		GroupIDContract groupIDContract = new GroupIDContract();
		groupIDContract.UID = groupContract.GroupId;
		groupIDContract.Name = groupContract.GroupName;
		chatMsgContact.GroupID = groupIDContract;
		// 群聊名称
		chatMsgContact.ChatName = groupContract.GroupName;
		// 构造内容
		chatMsgContact.Text = getMsg(groupContract);
		// 构造发送时间
		chatMsgContact.TimeSended = sysContract.SendTime;
		// 发送者
		chatMsgContact.FromUserID = sysContract.FromUserID;
		// 构造消息类型
		chatMsgContact.MsgType = 105;
		// Nothing is stored yet; the callback chooses between inserting and redispatching once the
		// group info arrives.
		getApplication().getClient().getGroupManager()
				.getDisChatInfo(groupIDContract,
						new DisChatInfoCallBack(groupContract.GroupId,
								new ChatData(getApplication()),
								getApplication(), chatMsgContact));
	}

	/**
	 * 构造内容
	 */
	private String getMsg(GroupSystemMessageContract contract) {
		// Stays empty for a null contract or an operation type outside 0 to 3.
		String detail = "";
		if (contract != null) {
			ChatData chatData = new ChatData(getApplication());
			// 看看是不是本地有群管理的用户名没有就去服务器取
			String manager = contract.Manager;
			String groupName = contract.GroupName;
			// When the manager is not cached locally, a server fetch is started but not awaited,
			// so the raw manager ID goes into the text.
			PersonInfo managerInfo = chatData.getPersonInfo(manager);
			if (managerInfo == null)
				getApplication().getClient().getUserManager()
						.getUserInfo(manager);
			else
				manager = managerInfo.UserName;
			switch (contract.OperationType) {
			case 0:
				detail = String.format(
						getApplication().getString(R.string.SysMsgRemoveUser), groupName,
						manager);
				break;
			case 1:
				detail = String.format(
						getApplication().getString(R.string.SysMsgDissolveGroup), manager,
						groupName);
				break;
			case 2:
				// This text uses only the group name, not the manager.
				detail = String.format(
						getApplication().getString(R.string.SysMsgChangeManager), groupName);
				break;
			case 3:
				String user=contract.ExitGroupUser;
				// The exiting user is resolved like the manager, starting a server fetch when no
				// local record exists.
				PersonInfo userInfo=chatData.getPersonInfo(user);
				if(userInfo==null){
					getApplication().getClient().getUserManager().getUserInfo(user);
				}else{
					user=userInfo.UserName;
				}
				detail = String.format(
						getApplication().getString(R.string.SysMsgExitGroup), groupName);
				break;
			}
		}
		return detail;
	}

	/**
	 * 获取群通知的回调
	 * 
	 */
	public class DisChatInfoCallBack extends UTUCallback {

		/**
		 * The same ChatData is used to check for an existing chat and to store a new one.
		 */
		ChatData chatData;
		/**
		 * 群的ID
		 */
		String sourceID;

		UTUAppBase app;

		/**
		 * Notice built by sendMessage; its GroupID is replaced with the server's before
		 * redispatch.
		 */
		ChatMsgContact contact;

		/**
		 * Leaves every field null; onComplete needs chatData and contact to be set.
		 */
		public DisChatInfoCallBack() {
			super();
		}

		public DisChatInfoCallBack(String sourceID, ChatData data,
				UTUAppBase app, ChatMsgContact contact) {
			this.sourceID = sourceID;
			this.chatData = data;
			this.app = app;
			this.contact = contact;
		}

		@Override
		public void onComplete(byte[] info) {
			// If the reply cannot be decoded, nothing is stored or sent.
			VoucherInfoContract voucherInfo = VoucherInfoContract
					.getInstance(VoucherInfoContract.class, info);
			if (voucherInfo != null) {
				// An empty local chat ID means the chat is not known yet: its discussion info is
				// saved with the notice text and its contact time is updated.
				if (Utils.isNullOrEmpty(chatData
						.getChatID(voucherInfo.GouopID.UID))) {
					chatData.insertDisChatInfo(voucherInfo, contact.Text);
					chatData.updateChatContactTime(voucherInfo.GouopID.UID);
				} else {
					// Known chat: the notice goes through the normal type-105 handling as an
					// online message, with the group ID as its original source.
					MsgArgus argus = new MsgArgus();
					contact.GroupID = voucherInfo.GouopID;
					argus.Info = contact.serialize();
					argus.MessageType = 105;
					argus.IsOffineMessage = false;
					argus.OriginalSourceID = sourceID;
					SystemMessageHandler.this.getApplication().getClient().ProcessMessage(
							105, argus);
				}

			}
		}

	}

}
