/*
 * Handles message type 318, a change of a group's super manager. It builds a partial
 * ChatInfoContract holding only the group id and the new SuperManager and passes it to
 * ChatData.updateChatInfo. It then forwards the original contract with GROUP_MANAGER_CHANGED
 * through broadcastResult.
 */
package com.galnovex.u8.ece.utu.base.MessageProcess;

import com.galnovex.u8.ece.utu.base.MsgProcessBase;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.base.tran.TranObjectType;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.ChatInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupManagerChangedContract;
import com.galnovex.u8.ece.utu.common.MessageProcess.MsgArgus;

public class GroupManagerChangedHandler extends MsgProcessBase {	
	@Override
	public int[] getProcessTypes() {
		return new int[] { 318 };
	}
	@Override
	public void Process(MsgArgus msgObj) {
		if(msgObj==null||msgObj.Info==null)
			return;
		GroupManagerChangedContract contracts=ContractBase.getInstance(GroupManagerChangedContract.class, msgObj.Info);
		if(contracts==null||contracts.GroupId==null||contracts.SuperManager==null)
			return;
		
		ChatData data=new ChatData(getApplication());		
		// Only ChatID and SuperManager are set, the same partial-update pattern
		// ModifyGroupNameHandler uses with ChatID and ChatName.
		ChatInfoContract chatInfo=new ChatInfoContract();
		chatInfo.ChatID=contracts.GroupId;
		chatInfo.SuperManager=contracts.SuperManager;
		data.updateChatInfo(chatInfo);	
		
		broadcastResult(contracts, TranObjectType.GROUP_MANAGER_CHANGED, msgObj.getSourceID());
	}
}
