/*
 * Answers an async query by unwrapping the inner message from the request contract and running it
 * through the local client's dispatcher. It then sends the same contract back as a
 * ResponseAsyncQueryMessage carrying the success flag, any error text and the inner handler's
 * serialized ReturnInfo.
 */
package com.galnovex.u8.ece.utu.base.MessageProcess.UTUSystem;

import com.galnovex.u8.ece.utu.base.MsgProcessBase;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.AsyncQueryMessageContract;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.UTUSystemMessageTypeEnum;
import com.galnovex.u8.ece.utu.common.MessageProcess.MsgArgus;

public class RequestAsyncQueryMessageHandler extends MsgProcessBase {

	@Override
	public int[] getProcessTypes() {
		return new int[] { UTUSystemMessageTypeEnum.RequestAsyncQueryMessage
				.value() };
	}

	@Override
	public void Process(MsgArgus args) {
		AsyncQueryMessageContract msg = ContractBase.getInstance(
				AsyncQueryMessageContract.class, args.Info);
		if (msg != null) {
			// A fresh MsgArgus carries the outer source type and original source, so the inner
			// handler sees the request's sender.
			MsgArgus argus = new MsgArgus();
			argus.SourceType = args.SourceType;
			argus.Info = msg.Info;
			argus.MessageType = msg.MessageType;
			argus.OriginalSourceID = args.OriginalSourceID;
			try {
				getApplication().getClient().ProcessMessage(msg.MessageType,
						argus);
				msg.IsSuccess = true;
				msg.ErrorMsg = "";
			} catch (Exception e) {
				msg.IsSuccess = false;
				msg.ErrorMsg = e.getMessage();
			}
			// If the inner handler sets no ReturnInfo, the response goes out with null Info.
			msg.Info = argus.ReturnInfo == null ? null : argus.ReturnInfo
					.serialize();
			getApplication().getClient().send(
					UTUSystemMessageTypeEnum.ResponseAsyncQueryMessage.value(),
					msg, null);
		}
	}
}
