/*
 * Unwraps a message that the server relayed for another user and dispatches the inner message to
 * the client, using the contract's SourceUserID as the original source.
 */
package com.galnovex.u8.ece.utu.base.MessageProcess.UTUSystem;

import com.galnovex.u8.ece.utu.base.MsgProcessBase;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.TransferByServerMessageContract;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.UTUSystemMessageTypeEnum;
import com.galnovex.u8.ece.utu.common.MessageProcess.MsgArgus;

public class TransferByServerMessageHandler extends MsgProcessBase
{

	@Override
	public int[] getProcessTypes(){
		return new int[]{UTUSystemMessageTypeEnum.TransferByServerMessage.value()};
	}

	@Override
	public void Process(MsgArgus args)
	{
		TransferByServerMessageContract msg = ContractBase.getInstance(TransferByServerMessageContract.class, args.Info);
		if (msg != null)
		{
			// A fresh MsgArgus is used, so outer fields such as SourceType are not passed on to
			// the inner handler.
			MsgArgus argus = new MsgArgus();
			argus.Info = msg.Info;
			argus.MessageType = msg.MessageType;
			argus.OriginalSourceID = msg.SourceUserID;	
			getUTUClient().ProcessMessage(msg.MessageType, argus);
		}
	}

}
