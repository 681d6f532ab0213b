/*
 * Handles message type 313, which renames a chat. The message info is parsed as a pair of strings:
 * the new name and the chat ID. The new name is written to the database through ChatData and
 * copied into the application's in-memory chat map. It is then broadcast inside the app as a
 * GROUPNAME TranObject, so that open screens can show the new name.
 */
package com.galnovex.u8.ece.utu.base.MessageProcess;

import android.content.Intent;

import com.galnovex.u8.ece.utu.base.MsgProcessBase;
import com.galnovex.u8.ece.utu.base.UTUAppBase;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.base.tran.TranObject;
import com.galnovex.u8.ece.utu.base.tran.TranObjectType;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.ChatInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple2;
import com.galnovex.u8.ece.utu.common.MessageProcess.MsgArgus;
import com.galnovex.u8.ece.utu.common.Utils;

public class ModifyGroupNameHandler extends MsgProcessBase{
	
	@Override
	public int[] getProcessTypes() {
		return new int[] { 313 };
	}
	@Override
	public void Process(MsgArgus msgObj) {
		// Item1 is the new name and Item2 is the chat ID, as assigned below; if either is null or
		// empty, the message is dropped with no database write and no broadcast.
		UTUTuple2<String, String> contract=UTUTuple2.getInstance(msgObj.Info, String.class, String.class);
		if(Utils.isNullOrEmpty(contract.Item1)||Utils.isNullOrEmpty(contract.Item2))
			return;
		ChatInfoContract  contracts=new ChatInfoContract();
		contracts.ChatID=contract.Item2;
		contracts.ChatName=contract.Item1;
		ChatData data=new ChatData(getApplication());
		data.updateChatInfo(contracts) ;
		
		// Only a chat already cached in the map is renamed; an ID missing from the map is not
		// added here.
		if(getApplication().getChatInfomMap().containsKey(contracts.ChatID))
			getApplication().getChatInfomMap().get(contracts.ChatID).ChatName=contracts.ChatName;
		
		TranObject<ChatInfoContract> message = new TranObject<ChatInfoContract>(TranObjectType.GROUPNAME);
        message.setObject(contracts);
        message.setFromUser(msgObj.getSourceID());
       
        Intent broadCast = new Intent();
        broadCast.setAction("com.galnovex.u8.ece.utu.message");
        // The broadcast goes only to this app's package, and receivers must hold
        // MESSAGE_PERMISSION.
        broadCast.setPackage(getApplication().getPackageName());
        broadCast.putExtra("com.galnovex.u8.ece.utu.message.key", message);
       getApplication().sendBroadcast(broadCast, UTUAppBase.MESSAGE_PERMISSION);
		
		
	}

}
