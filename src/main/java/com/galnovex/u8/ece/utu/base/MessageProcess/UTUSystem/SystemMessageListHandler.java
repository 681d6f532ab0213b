/*
 * Unpacks a batch of system messages and feeds each one back through the client dispatcher as a
 * single SystemMessage, so each item gets the same handling as SystemMessageHandler.
 */
package com.galnovex.u8.ece.utu.base.MessageProcess.UTUSystem;

import com.galnovex.u8.ece.utu.base.MsgProcessBase;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.SystemMessageContract;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.SystemMessageListContract;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.UTUSystemMessageTypeEnum;
import com.galnovex.u8.ece.utu.common.Log;
import com.galnovex.u8.ece.utu.common.MessageProcess.MsgArgus;

public class SystemMessageListHandler extends MsgProcessBase {

	@Override
	public int[] getProcessTypes() {
		return new int[] { UTUSystemMessageTypeEnum.SystemMessageList.value() };
	}

	@Override
	public void Process(MsgArgus args) {
		if (args == null || args.Info == null)
			return;
		SystemMessageListContract listContract = ContractBase.getInstance(
				SystemMessageListContract.class, args.Info);
		if (listContract == null || listContract.List == null
				|| listContract.List.size() == 0)
			return;
		// The incoming args object is reused for every item; only Info changes per iteration, so
		// fields such as the source type carry over.
		args.MessageType = UTUSystemMessageTypeEnum.SystemMessage.value();
		for (SystemMessageContract contact : listContract.List) {
			// A failure on one item is logged and the loop moves on to the rest.
			try {
				args.Info = contact.serialize();
				getApplication().getClient().ProcessMessage(args.MessageType,
						args);
			} catch (Exception e) {
				Log.e("systemMessageList", e.getMessage());
			}
		}
	}
}
