/*
 * Handles message type 227, which carries public group version data. A decoded contract gets its
 * creation time string parsed into a date, is stored through PublicGroupData, and is passed with
 * that store to an InsertUserRunable. Listeners then receive a PUBLICGROUP broadcast. A payload
 * that decodes to null produces a PUBLICGROUPUNCHANGE broadcast instead.
 */
package com.galnovex.u8.ece.utu.base.MessageProcess;

import android.content.Intent;

import com.galnovex.u8.ece.utu.base.InsertUserRunable;
import com.galnovex.u8.ece.utu.base.MsgProcessBase;
import com.galnovex.u8.ece.utu.base.UTUAppBase;
import com.galnovex.u8.ece.utu.base.db.PublicGroupData;
import com.galnovex.u8.ece.utu.base.tran.TranObject;
import com.galnovex.u8.ece.utu.base.tran.TranObjectType;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PublicGroupVersionContract;
import com.galnovex.u8.ece.utu.common.MessageProcess.MsgArgus;
import com.galnovex.u8.ece.utu.common.Utils;

import java.text.SimpleDateFormat;

public class PublicGroupVersionDataHandler extends MsgProcessBase {

	@Override
	public int[] getProcessTypes() {
		int[] processType = { 227 };
		return processType;
	}

	@Override
	public void Process(MsgArgus args) {
		 //无数据时通知客户端分组未变化
		if(args.Info==null ||args.Info.length==0){
			// This does not return, so the decode below still runs on the empty payload.
			sendGroupUnChangeMsg();
		} 
		PublicGroupData pgv = new PublicGroupData( getApplication());
	 
		PublicGroupVersionContract svc=ContractBase.getInstance(PublicGroupVersionContract.class,args.Info);
		
		if (svc != null) {
			if (!Utils.isNullOrEmpty(svc.CreateTimeStr)) {
				// The millisecond pattern is tried first. A string without the fractional part
				// fails it and is parsed by the seconds-only pattern at the fallback. If both
				// fail, CreateTime keeps whatever value it was decoded with.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				try {
					svc.CreateTime = formatter.parse(svc.CreateTimeStr);
				} catch (Exception ex1) {
					formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					try {
						svc.CreateTime = formatter.parse(svc.CreateTimeStr);
					} catch (Exception ex2) {

					}
				}
			}

			// The insert runs on the calling thread before the runnable is built and handed off.
			pgv.insert(svc);
			// 线程插入用户数据
			InsertUserRunable iu = new InsertUserRunable(pgv, svc);
			Utils.getTherad(iu);
			// The broadcast carries no object, only the PUBLICGROUP type and the source id, and is
			// sent right after the runnable is handed off.
			TranObject<PublicGroupVersionContract> tranObject = new TranObject<PublicGroupVersionContract>(
					TranObjectType.PUBLICGROUP);
			tranObject.setFromUser(args.getSourceID());
			Intent broadCast;
			broadCast = new Intent();
			broadCast.setAction("com.galnovex.u8.ece.utu.message");
			broadCast.putExtra("com.galnovex.u8.ece.utu.message.key",
					tranObject);
			getApplication().sendBroadcast(broadCast, UTUAppBase.MESSAGE_PERMISSION);
		}
		else{
			sendGroupUnChangeMsg();
		}
	}
	
	/**
	 * Broadcasts the PUBLICGROUPUNCHANGE type with no payload and no from-user, under the same
	 * action, extra key and permission as the other broadcasts.
	 */
	public void sendGroupUnChangeMsg(){
		TranObject<PublicGroupVersionContract> tranObject = new TranObject<PublicGroupVersionContract>(
				TranObjectType.PUBLICGROUPUNCHANGE);
		Intent broadCast;
		broadCast = new Intent();
		broadCast.setAction("com.galnovex.u8.ece.utu.message");
		broadCast.putExtra("com.galnovex.u8.ece.utu.message.key",
				tranObject);
		getApplication().sendBroadcast(broadCast, UTUAppBase.MESSAGE_PERMISSION);
	}
}
