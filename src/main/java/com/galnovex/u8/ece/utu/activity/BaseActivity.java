/*
 * Base Android activity that connects each screen to the app's broadcast messaging while the
 * screen is started. onStart registers a permission-guarded global receiver and a local receiver,
 * sends a local broadcast and checks the engine connection. onStop removes both receivers and
 * sends the same local broadcast. Local broadcasts are routed by action to the overridable hooks
 * ProcessMessage, EngineConnected and EngineDisconnected. Global message broadcasts go to
 * getMessage, or close the screen when they carry no payload.
 */
package com.galnovex.u8.ece.utu.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.base.UTUAppBase;
import com.galnovex.u8.ece.utu.base.tran.TranObject;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.DisconnectTypeEnum;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.DisconnectedBroadcastParam;
import com.galnovex.u8.ece.utu.common.MessageProcess.MsgArgus;
import com.galnovex.u8.ece.utu.common.Utils;

public abstract class BaseActivity extends Activity {
	LocalBroadcastManager localBroad;
	private boolean hasSendBackKey = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The manager is taken from the application context, so every screen shares one local
		// broadcast bus.
		localBroad=LocalBroadcastManager.getInstance(this.getApplication());
		setTheme(R.style.NoTitleBar);
		// Window features must be requested before any content is set, so subclasses need to call
		// super.onCreate before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	

	protected void ProcessMessage(MsgArgus argus){
	}
	

	protected void EngineConnected(){
		
	}
	
	protected void EngineDisconnected(DisconnectedBroadcastParam arg){
		
	}
	
	/**
	 * A message broadcast without a TranObject extra is read as a close request. This is how
	 * close() in one screen finishes other started screens.
	 */
	private BroadcastReceiver MsgReceiver=new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				@SuppressWarnings("unchecked")
				TranObject<?> msg=(TranObject<?>) intent.getSerializableExtra("com.galnovex.u8.ece.utu.message.key");
				if(msg!=null){
					getMessage(msg);
				}else{
					close();
				}
			}	
	};		
	
	//页面收消息接口
	public void getMessage(TranObject<?> msg) {
		
	}
	
	/**
	 * The broadcast has no message extra, so receiving screens take the close branch of
	 * MsgReceiver and close as well.
	 */
	public void close(){
		Intent i=new Intent();
		i.setAction("com.galnovex.u8.ece.utu.message");
		sendBroadcast(i, UTUAppBase.MESSAGE_PERMISSION);
		finish();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("com.galnovex.u8.ece.utu.message");
		// Only senders holding UTUAppBase.MESSAGE_PERMISSION can reach this receiver.
		this.registerReceiver(MsgReceiver, intentFilter, UTUAppBase.MESSAGE_PERMISSION, null);//接收广播
		IntentFilter localIntentFilter=new IntentFilter();
		localIntentFilter.addAction("com.galnovex.u8.ece.utu.common.messageprocess");
		localIntentFilter.addAction("com.galnovex.u8.ece.utu.base.ClientEngineBase.EngineConnected");
		localIntentFilter.addAction("com.galnovex.u8.ece.utu.base.ClientEngineBase.ConnectionInterruptedListener");
		localBroad.registerReceiver(LocalMsgReceiver, localIntentFilter);
		
		// The same action is sent again in onStop, so listeners are told of both start and stop.
		Intent data=new Intent("com.galnovex.u8.ece.utu.back_groud_running");
		localBroad.sendBroadcast(data);
		
		// The result is ignored here; the call matters for its side effect of asking for login
		// when the client is disconnected.
		checkEngineConnected();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Unregistering a receiver that is not registered throws, so each call is caught
		// separately and onStop still finishes.
		try{
			this.unregisterReceiver(MsgReceiver);//取消监听
		}catch(Exception err){
			err.printStackTrace();
		}
		try{	
			localBroad.unregisterReceiver(LocalMsgReceiver);
		}catch(Exception err){
			err.printStackTrace();
		}
		Intent data=new Intent("com.galnovex.u8.ece.utu.back_groud_running");
		localBroad.sendBroadcast(data);
	}
	
	private BroadcastReceiver LocalMsgReceiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context,Intent intent){
			String action=intent.getAction();
			if(!Utils.isNullOrEmpty(action)){
				if("com.galnovex.u8.ece.utu.common.messageprocess".equals(action)){
					MsgArgus argus=(MsgArgus)intent.getSerializableExtra("com.galnovex.u8.ece.utu.common.messageprocess.key");
					if(argus!=null){
						ProcessMessage(argus);
					}
				}else if ("com.galnovex.u8.ece.utu.base.ClientEngineBase.EngineConnected".equals(action)) {
					UTUAppBase app = ((UTUAppBase)getApplication());
					app.getIsRunning();
					EngineConnected();
				}else if ("com.galnovex.u8.ece.utu.base.ClientEngineBase.ConnectionInterruptedListener".equals(action)) {
					DisconnectedBroadcastParam arg=(DisconnectedBroadcastParam)intent.getSerializableExtra("com.galnovex.u8.ece.utu.base.ClientEngineBase.ConnectionInterruptedListener.Key");
					UTUAppBase app = ((UTUAppBase)getApplication());
					// getIsRunning is called, and its value discarded, only for the
					// ConnectionInterrupted type; EngineDisconnected is called for every type.
					if(arg.DisconnectType==DisconnectTypeEnum.ConnectionInterrupted){						
						app.getIsRunning();
					}
					EngineDisconnected(arg);
				}
			}
		}	
	};
	
	
	//吐司信息
	public void toast(String message, boolean center, int duration) {
		Toast toast = Toast.makeText(getApplicationContext(), message, duration);
		// Both overloads always place the toast at the screen centre with no offset.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	//吐司信息
	public void toast(int message, boolean center, int duration) {
		Toast toast = Toast.makeText(getApplicationContext(), message, duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public void titleBtnClick(View view) {
	}
	
	/**
	 * Returns true only when the app is running and its client is connected. If the app is not
	 * running, it returns false and sends nothing. If the app is running but the client is
	 * disconnected, it returns false and broadcasts a login request.
	 */
	public boolean checkEngineConnected(){
		boolean rtn=true;
		UTUAppBase app = ((UTUAppBase)getApplication());
		
		if(app.getIsRunning()==false){
			rtn=false;

		}else {
			if(app.getClient().getConnected()==false){	
				rtn=false;
				
				Intent data=new Intent("com.galnovex.u8.ece.utu.login_right_now");
				localBroad.sendBroadcast(data);
				
			}
		}
		return rtn;
	}
	
}
