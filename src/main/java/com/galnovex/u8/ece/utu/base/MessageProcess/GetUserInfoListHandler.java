/*
 * Handles message type 226 by parsing the payload into a PersonListContract and writing its person
 * list to the local ChatData store in one updatePersonInfoList call.
 */
package com.galnovex.u8.ece.utu.base.MessageProcess;

import com.galnovex.u8.ece.utu.base.MsgProcessBase;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonListContract;
import com.galnovex.u8.ece.utu.common.MessageProcess.MsgArgus;

public class GetUserInfoListHandler extends MsgProcessBase {

	@Override
	public int[] getProcessTypes() {
		return new int[]{226};
	}

	@Override
	public void Process(MsgArgus msgObj) {
		PersonListContract contract=PersonListContract.getInstance(PersonListContract.class, msgObj.Info);
		// A missing or empty list ends the call before ChatData is opened.
		if(contract==null||contract.PersonList==null||contract.PersonList.size()==0)
			return;
		ChatData data=new ChatData(getApplication());
		data.updatePersonInfoList(contract.PersonList);
		
	}

    

}
