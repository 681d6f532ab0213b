/*
 * Handles message type 113, a package of offline message groups. Each group's contact messages go
 * through MessageProcessHelper.dealMessage, with one shared chidList. Then the group's unread
 * count and contact time are updated in ChatData under a single chat id. Once the whole package
 * has been walked, one broadcast tells listeners to refresh the message list.
 */
package com.galnovex.u8.ece.utu.base.MessageProcess;

import android.content.Intent;

import com.galnovex.u8.ece.utu.base.MessageProcessHelper;
import com.galnovex.u8.ece.utu.base.MsgProcessBase;
import com.galnovex.u8.ece.utu.base.UTUAppBase;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.base.tran.TranObject;
import com.galnovex.u8.ece.utu.base.tran.TranObjectType;
import com.galnovex.u8.ece.utu.common.Contracts.ChatMsgContact;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.MobileOfflineMsgPackageContract;
import com.galnovex.u8.ece.utu.common.Contracts.MobileOfflineMsgsContract;
import com.galnovex.u8.ece.utu.common.MessageProcess.MsgArgus;
import com.galnovex.u8.ece.utu.common.Utils;

import java.util.ArrayList;
import java.util.List;

public class OfflineMessageProcessHandler extends MsgProcessBase {

	@Override
	public int[] getProcessTypes() {
		int[] processType = { 113 };
		return processType;
	}

	@Override
	public void Process(MsgArgus args) {  
		  MobileOfflineMsgPackageContract offlineMsgs= ContractBase.getInstance(MobileOfflineMsgPackageContract.class,args.Info);
 		  if(offlineMsgs!=null){
		  	 MessageProcessHelper helper=new MessageProcessHelper(getApplication());
			 // Created once per package, so every dealMessage call across all groups adds to the
			 // same list.
			 List<String> chidList=new ArrayList<String>();
			 for(MobileOfflineMsgsContract msg: offlineMsgs.OfflineMsgs){
                  // A failure in one group is caught here, so the remaining groups are still
                  // processed.
                  try {
                	 if(msg.Contacts!=null && msg.Contacts.size()>0){
		          	  ChatData data=new ChatData (getApplication() );
		          	  String chatId="";
		          	  // 101: 单聊消息
		          	  if(msg.Contacts.get(0).MsgType==101 && !Utils.isNullOrEmpty(msg.Contacts.get(0).ToUserID)){ 
		          		  // A type-101 first message that has a recipient gets its chat id built
		          		  // from its sender and recipient; any other group uses the ChatID it
		          		  // carries.
		          		  chatId= data.createChatID(msg.Contacts.get(0).FromUserID, msg.Contacts.get(0).ToUserID );
		          	  }else{
		          		  chatId=msg.ChatID;
		          	  };
		          	  for(ChatMsgContact contact:msg.Contacts){
		          		 helper.dealMessage(contact.MsgType,  contact.FromUserID, contact, chidList); 
		          		 // After this loop, MsgCount holds the group's total minus the messages
		          		 // delivered here, e.g. 10 with 3 contacts leaves 7 added as unread.
		          		 msg.MsgCount--;
		          	  }
		          	  data.addUnReadCount(chatId,   msg.MsgCount); 
		          	 data.updateChatContactTime(chatId);
                   }
		         } catch (Exception e) {
			     } 
		     }
			// Sent only when the package decoded to non-null, and only once, after all groups.
			broadcastContact(args.getSourceID());
 	    }
    }

	/**
	 * 广播更新消息列表
	 */
	private void broadcastContact(String sourceID) {
		// The payload is an empty string, so receivers learn only the OFFLINEMSGS type and the
		// source id set as the from-user.
		TranObject<String> tranObject = new TranObject<String>(
				TranObjectType.OFFLINEMSGS);
		tranObject.setObject("");
		tranObject.setFromUser( sourceID);
		Intent broadCast;
		broadCast = new Intent();
		broadCast.setAction("com.galnovex.u8.ece.utu.message");
		broadCast.putExtra("com.galnovex.u8.ece.utu.message.key",
				tranObject);
		// Only receivers holding MESSAGE_PERMISSION get this broadcast.
		getApplication().sendBroadcast(broadCast, UTUAppBase.MESSAGE_PERMISSION);
	}
}
