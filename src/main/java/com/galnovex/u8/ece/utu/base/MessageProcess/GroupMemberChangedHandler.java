/*
 * Handles message type 308, a change in a group's member list. It loads the stored member list
 * through ChatData.getUsers, applies removals before additions, saves the merged list with
 * updateChatInfo and broadcasts it as GROUP_MEMBER_CHANGED. If the current user is among those
 * removed, the group is instead deleted locally and announced as dissolved. Those steps match
 * DissolveGroupHandler, except that the local broadcast tuple carries false.
 */
package com.galnovex.u8.ece.utu.base.MessageProcess;

import com.galnovex.u8.ece.utu.base.MsgProcessBase;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.base.tran.TranObjectType;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.ChatInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupIDContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupMemberChanageContract;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple2;
import com.galnovex.u8.ece.utu.common.MessageProcess.MsgArgus;

public class GroupMemberChangedHandler  extends  MsgProcessBase{
	
		@Override
		public int[] getProcessTypes() {
			return  new int[] { 308 };		
		}
		@Override
		public void Process(MsgArgus msgObj) {
			if(msgObj==null||msgObj.Info==null)
				return;
			GroupMemberChanageContract contracts=ContractBase.getInstance(GroupMemberChanageContract.class, msgObj.Info);
			if(contracts==null)
				return;
			
			ChatData data=new ChatData(getApplication());
			// Without a stored member list there is nothing to merge into, so the message is
			// dropped.
			ChatInfoContract chataInfo=data.getUsers(contracts.GroupID.UID);
			if (chataInfo == null || chataInfo.Users == null)
	            return;
			if (!(contracts.RemoveUsers == null || contracts.RemoveUsers.size() <= 0))
            {
                // This check runs before any removal so that the group is dropped rather than
                // updated, and the return below skips the additions and the member broadcast.
                if (contracts.RemoveUsers.contains(getUTUClient()
                        .getCurrentUserID())) // 如果有移除的人,是当前人，那么使群失效
                {
                	 // Read separately from getUsers to obtain the ChatName for the dissolved
                	 // notice.
                	 ChatInfoContract cicontra=data.getChatInfo(contracts.GroupID.UID);
                     if (cicontra == null) // 客户端没有维护该群
                         return;
                     //删除群
         			data.delChatInfo(contracts.GroupID.UID);
         			//更新ChatInfoMap
         			getApplication().getChatInfomMap().remove(contracts.GroupID.UID);
                    //发消息
                    GroupIDContract idcon=new GroupIDContract();
                    idcon.UID=contracts.GroupID.UID;  
                    idcon.Name=cicontra.ChatName;
                    broadcastResult(idcon, TranObjectType.GROUP_DISSOLVED, msgObj.getSourceID());
                    //发广播的地方
                    UTUTuple2<GroupIDContract, Boolean> value = new UTUTuple2<GroupIDContract, Boolean>(idcon, false);
                    localBroadcastResult(value, "com.galnovex.u8.ece.utu.group_dissolved", "com.galnovex.u8.ece.utu.group_dissolved_args");
                    
                    return;
                }
                for (String userid : contracts.RemoveUsers)
                {
                    chataInfo.Users.remove(userid);
                }
            }
			if (!(contracts.AddUsers == null || contracts.AddUsers.size() <= 0))
            {
                // Ids already present are not added again; for example, Users [a,b] with AddUsers
                // [b,c] becomes [a,b,c].
                for (String userid : contracts.AddUsers)
                {
                    if (!chataInfo.Users.contains(userid))
                    {
                        chataInfo.Users.add(userid);
                    }
                }
            }
			// 更新信息
            data.updateChatInfo(chataInfo);
            broadcastResult(chataInfo, TranObjectType.GROUP_MEMBER_CHANGED, msgObj.getSourceID());
		
		}
}
