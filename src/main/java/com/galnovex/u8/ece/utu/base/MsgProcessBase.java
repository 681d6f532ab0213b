/*
 * Base for message processors that keep a client and application set by the caller and send
 * results back out as broadcasts. Subclasses list the message type codes they accept and handle
 * each message in Process. Results go out either as an app-wide broadcast, limited to this package
 * and guarded by a permission, or as a local broadcast. The application must be set before any
 * broadcast method is called.
 */
package com.galnovex.u8.ece.utu.base;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.galnovex.u8.ece.utu.base.tran.TranObject;
import com.galnovex.u8.ece.utu.base.tran.TranObjectType;
import com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage.NotificationInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.MessageProcess.MsgArgus;

public abstract class MsgProcessBase {
	private UTUClient _client;
	private UTUAppBase application;
	private LocalBroadcastManager localBroadcastManager;
	
	public UTUClient getUTUClient() {
		return _client;
	}
	public void setUTUClient(UTUClient client) {
		_client = client;
	}
	
	public UTUAppBase getApplication() {
		return application;
	}
	public void setApplication(UTUAppBase application) {
		this.application = application;
	}
	
	public void addMessageToNotification(NotificationInfoContract info) {
		// A null info sends nothing; otherwise it goes out locally under a fixed notification
		// action and key.
		if (info != null) {
			LocalBroadcastManager localBroad = LocalBroadcastManager.getInstance(application);
			Intent broadCast = new Intent();
			broadCast.setAction("com.galnovex.u8.ece.utu.common.notification");
			broadCast.putExtra("com.galnovex.u8.ece.utu.common.notification.key", info);
			localBroad.sendBroadcast(broadCast);
		}
	}	
	
	// 根据类名,返回类
	public Class<?> getClassByName(String classStr) {
		// If the class cannot be found, the stack trace is printed and null is returned, so
		// callers must check for null.
		Class<?> myClass = null;
		try {// 反射
			myClass = Class.forName(classStr);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return myClass;
	}

	public void broadcastResult(ContractBase result,TranObjectType tranObjectType,String from) {
		// The result is wrapped with its type and sender, so receivers get both alongside the
		// payload.
		TranObject<ContractBase> trans = new TranObject<ContractBase>(tranObjectType);
		trans.setObject(result);
		trans.setFromUser(from);
		Intent broadCast = new Intent();
		broadCast.setAction("com.galnovex.u8.ece.utu.message");
		broadCast.setPackage(application.getPackageName());
		broadCast.putExtra("com.galnovex.u8.ece.utu.message.key", trans);
		application.sendBroadcast(broadCast, UTUAppBase.MESSAGE_PERMISSION);
	}
	
	public void localBroadcastResult(ContractBase result,String action,String actionKey) {
		// The manager is looked up on first use and kept for later calls.
		if (localBroadcastManager == null)
			localBroadcastManager = LocalBroadcastManager.getInstance(application);
		Intent broadCast = new Intent();
		broadCast.setAction(action);
		broadCast.putExtra(actionKey, result);
		localBroadcastManager.sendBroadcast(broadCast);
	}	
	
	public abstract int[] getProcessTypes();
	public abstract void Process(MsgArgus argus);
}
