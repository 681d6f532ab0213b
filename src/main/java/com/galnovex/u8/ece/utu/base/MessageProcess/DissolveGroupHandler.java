/*
 * Handles message type 319 by dropping a group the client keeps. It parses the payload into a
 * GroupIDContract and looks up the stored chat info. It then deletes the group from ChatData and
 * from the application's in-memory chat map. Listeners are notified twice: once through
 * broadcastResult with GROUP_DISSOLVED, and once through a local broadcast carrying the group id
 * and name. An unparsable payload or an unknown group ends the call without any change.
 */
package com.galnovex.u8.ece.utu.base.MessageProcess;

import com.galnovex.u8.ece.utu.base.MsgProcessBase;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.base.tran.TranObjectType;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.ChatInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupIDContract;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple2;
import com.galnovex.u8.ece.utu.common.MessageProcess.MsgArgus;

public class DissolveGroupHandler  extends  MsgProcessBase{
	@Override
	public int[] getProcessTypes() {
		return  new int[] { 319 };		
	}
	@Override
	public void Process(MsgArgus msgObj) {
		if(msgObj==null||msgObj.Info==null)
			return;
		GroupIDContract contracts=ContractBase.getInstance(GroupIDContract.class, msgObj.Info);
		if(contracts==null)
			return;
		ChatData data=new ChatData(getApplication());
     
		// The stored record is read before it is deleted, because its ChatName is needed later for
		// the local broadcast.
		ChatInfoContract cicontra=data.getChatInfo(contracts.UID);
		if (cicontra == null) // 客户端没有维护该群
			return;
		
		//删除群
		data.delChatInfo(contracts.UID);
		//更新ChatInfoMap
		getApplication().getChatInfomMap().remove(contracts.UID);
    	broadcastResult(contracts, TranObjectType.GROUP_DISSOLVED, msgObj.getSourceID());
    	 // Name is filled from the stored record for the local broadcast below, and this
    	 // assignment comes after broadcastResult has returned.
    	 contracts.Name = cicontra.ChatName;
         //发广播的地方
         UTUTuple2<GroupIDContract, Boolean> value = new UTUTuple2<GroupIDContract, Boolean>(contracts, true);
         localBroadcastResult(value, "com.galnovex.u8.ece.utu.group_dissolved", "com.galnovex.u8.ece.utu.group_dissolved_args");
		
	}
}
