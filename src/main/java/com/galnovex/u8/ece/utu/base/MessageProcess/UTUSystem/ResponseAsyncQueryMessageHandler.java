/*
 * Receives the reply to an async query and hands the decoded contract to the client's
 * CompleteAsyncMessage.
 */
package com.galnovex.u8.ece.utu.base.MessageProcess.UTUSystem;

import com.galnovex.u8.ece.utu.base.MsgProcessBase;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.AsyncQueryMessageContract;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.UTUSystemMessageTypeEnum;
import com.galnovex.u8.ece.utu.common.MessageProcess.MsgArgus;

public class ResponseAsyncQueryMessageHandler extends MsgProcessBase {

	@Override
	public int[] getProcessTypes() {
		return new int[] { UTUSystemMessageTypeEnum.ResponseAsyncQueryMessage
				.value() };
	}

	@Override
	public void Process(MsgArgus args) {
		AsyncQueryMessageContract c = ContractBase.getInstance(
				AsyncQueryMessageContract.class, args.Info);
		// A null contract is ignored, so no completion is signalled for that reply.
		if (c != null) {
			getUTUClient().CompleteAsyncMessage(c);
		}
	}

}
