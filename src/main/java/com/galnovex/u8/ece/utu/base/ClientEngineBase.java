/*
 * Wraps a RapidPassiveEngine server connection for an Android app. UTUInitialize reads server info
 * through a separate static engine, rebuilds the session engine and logs on, retrying while the
 * server asks for a relogin. Once connected, send, query, Query and asyncQuery serialize contracts
 * and pass them to the engine's customize outter. asyncQuery keeps each callback in a map under a
 * random key until CompleteAsyncMessage, cancelAsyncCache or clearAsyncCache removes it. Engine
 * events (interruption, kick-out, push-out, automatic relogon) become local broadcasts, and a
 * successful relogon starts fetches of offline messages and broadcasts.
 */
package com.galnovex.u8.ece.utu.base;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivetec.es.communicate.framework.EventListener;
import com.mivetec.es.communicate.framework.IBasicOutter;
import com.mivetec.es.communicate.framework.ICustomizeHandler;
import com.mivetec.es.communicate.framework.ICustomizeOutter;
import com.mivetec.es.communicate.framework.IFriendsOutter;
import com.mivetec.es.communicate.framework.IGroupOutter;
import com.mivetec.es.communicate.framework.impl.BasicOutter;
import com.mivetec.es.communicate.framework.impl.RapidPassiveEngine;
import com.mivetec.es.communicate.proto.RespLogon;
import com.mivetec.es.communicate.utils.GlobalUtil;
import com.galnovex.u8.ece.utu.base.db.BroadcastData;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.base.db.SharedPreferencesLogin;
import com.galnovex.u8.ece.utu.base.utlis.UUNetworkManager;
import com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage.BroadcastContract;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.IPAddressInfo;
import com.galnovex.u8.ece.utu.common.Contracts.LoginActinTypeEnum;
import com.galnovex.u8.ece.utu.common.Contracts.LoginToken;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple1;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.AsyncQueryMessageContract;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.DisconnectTypeEnum;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.DisconnectedBroadcastParam;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.TransferByServerMessageContract;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.UTUServerInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.UTUSystemMessageTypeEnum;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.LoginResultEnum;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.LoginReturnInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.UTUClientLoginActionEnum;
import com.galnovex.u8.ece.utu.common.Log;
import com.galnovex.u8.ece.utu.common.UTUCommonConfig;
import com.galnovex.u8.ece.utu.common.UserIDInfo;
import com.galnovex.u8.ece.utu.common.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

/**
 * Subclasses must be built with a Context whose application context is a UTUAppBase, because
 * listeners, close, UTUInitialize and sendEngineConnectedBroadcast cast it to read and set its
 * running, logining and inited flags. The static block that follows sets JVM-wide properties that
 * favor IPv4 sockets for every connection in the process.
 */
public abstract class ClientEngineBase {
	

	static {
		//优先使用IPv4
		System.setProperty( "java.net.preferIPv4Stack" , "true"); 
		System.setProperty( "java.net.preferIPv6Addresses" , "false");
	}
	/**
	 * Pending asyncQuery callbacks, keyed by the UUID string sent to the server. An entry leaves
	 * the map when a reply arrives, when it is cancelled, when the timeout task drops it, or when
	 * clearAsyncCache aborts every entry.
	 */
	private HashMap<String, IUTUCallback> asyncCache = new HashMap<String, IUTUCallback>();
	/**
	 * Fallback port, used when setDefaultPort gets a value outside 0 to 65535, and the default
	 * port passed to the host lookup in getUTUSeverIpInfo.
	 */
	private static int _utuDafaultPort = 11521;
	/**
	 * Static, so a port set through any instance, or overwritten by getIPAddress, applies to every
	 * instance.
	 */
	private static int _defaultPort = _utuDafaultPort;
	
	/**
	 * During UTUInitialize this holds the ID built by UserIDInfo.CreateUserID. After a successful
	 * logon it is replaced by the plain user ID, and after a failed logon it is set to an empty
	 * string.
	 */
	String currentUserID;
	
	/**
	 * Shared by all instances and used only by getServerInfo, so reading server info never
	 * disturbs the session engine held in _engine.
	 */
	static final RapidPassiveEngine serverAPIEngine = new RapidPassiveEngine();
 
	/**
	 * Returns the device's current clock and does not ask the engine.
	 */
	public Date getServerTime() {
		return new Date();
	}
	
	/**
	 * The LocalBroadcastManager is taken once here, so every broadcast this class sends stays
	 * inside the app's process.
	 */
	public ClientEngineBase(final Context app){
		localBroad = LocalBroadcastManager.getInstance(app);
		this.app = app;
	}
	 
	Context app;
	
	/**
	 * Receivers find the DisconnectedBroadcastParam under the Key extra, and its DisconnectType
	 * tells them whether the cause was an interruption, kick-out, push-out or close.
	 */
	public void sendEngineDisconnectedBroadcast(DisconnectedBroadcastParam arg){
		Log.d("UUClientEngine", "掉线："+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));

		final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.galnovex.u8.ece.utu.base.ClientEngineBase.ConnectionInterruptedListener");
        broadcastIntent.putExtra("com.galnovex.u8.ece.utu.base.ClientEngineBase.ConnectionInterruptedListener.Key", arg);
		if(localBroad!=null)
		localBroad.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * isManual is false when the call comes from relogonCompletedListener. After broadcasting, the
	 * method asks the server for offline chat messages, broadcasts and system messages.
	 */
	public void sendEngineConnectedBroadcast(boolean isManual){
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.galnovex.u8.ece.utu.base.ClientEngineBase.EngineConnected");
		broadcastIntent.putExtra("isManual", isManual);
		if(localBroad!=null)
			localBroad.sendBroadcast(broadcastIntent);
		 
		
		 UTUAppBase appBase =( UTUAppBase) app.getApplicationContext();
		
		 // Each of the three fetches has its own try block, so an exception in one (for example a
		 // failed chat database read) is logged and does not skip the others.
		 try {
			getOfflineMessageForMobile();
			 
    		// The second argument is true while the app reports it has not finished initializing.
    		Utils.getTherad(new CompareVersionThread(app,!appBase.getIsInited()));
		} catch (Exception e) {
			Log.e("GetOfflineMessage", e.getMessage());
		}
		 
		try
		{
			BroadcastData data = new BroadcastData(app);
			BroadcastContract contract = data.getLatestBroadcast();
			// With no stored broadcast, null is passed and the server picks the range. Otherwise
			// the newest stored MessageID is sent so only later broadcasts need to come back.
			String lastId = null;
			if(contract!=null)
			{
				lastId = contract.MessageID;
			}
			appBase.getClient().getUserManager().getBroadcastFromServer(lastId);
		}
		catch(Exception e)
		{
			Log.e("GetBroadcast", e.getMessage());
		}
		
		try
		{
			appBase.getClient().getUserManager().getOfflineSysMsg();
			appBase.getClient().getUserManager().getMaMessageSumInfo();
		}
		catch(Exception e)
		{
			Log.e("getOfflineSysMsg", e.getMessage());
		}
		 
	}
	
	
 

	/**
	 * Chooses the start time for the offline-message request (message type 116) in this order: the
	 * last contract date in ChatData, then the user config's lastUpdateDateStr, then one week
	 * before now.
	 */
	public void getOfflineMessageForMobile(){
		ChatData chatData = new ChatData(app);
		String dateStr = chatData.getLastContractDate();
		
		if(!Utils.isNullOrEmpty(dateStr)){
			UTUTuple1<String> tuple = new UTUTuple1<String>(dateStr);
			send(116, tuple, null);
		}else{
			UserConfig userConfig = null;
			// This check is on the Context passed to the constructor itself, not its application
			// context. If that Context is not a UTUAppBase, the config step is skipped and the
			// one-week fallback is used.
			if(app instanceof UTUAppBase){
				if(app instanceof UTUAppBase){
					userConfig = (( UTUAppBase) app).getUserConfig();
					if(userConfig!=null&&!Utils.isNullOrEmpty(userConfig.lastUpdateDateStr)){
						UTUTuple1<String> tuple = new UTUTuple1<String>(userConfig.lastUpdateDateStr);
						send(116, tuple, null);
						return;
					}
				}
			}
			
			// Fallback when no stored date exists. Subtracting one WEEK_OF_MONTH moves the time
			// back seven days, then it is formatted like the stored dates, as yyyy-MM-dd
			// HH:mm:ss.SSS.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date());
 			calendar.add(Calendar.WEEK_OF_MONTH, -1);
			dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(calendar.getTime());
			UTUTuple1<String> tuple = new UTUTuple1<String>(dateStr);
			send(116, tuple, null);
			return;
		}
	}
	
	/**
	 * Session engine, created lazily by getEngine and replaced by resetEngine. close shuts it down
	 * but keeps the reference.
	 */
	private RapidPassiveEngine _engine;
	/**
	 * Each new engine gets the interruption and relogon listeners at once. The kick and push
	 * listeners need its basic outter, so isInitListenerFlag is cleared and initListener attaches
	 * them to the new engine later. The heartbeat span comes from the heart_beat_time preference
	 * that UTUInitialize saves from the server info, falling back to the configured timeout.
	 */
	RapidPassiveEngine getEngine() {
		if (_engine == null) {
			_engine = new RapidPassiveEngine();
			
			_engine.addConnectionInterruptedListener(connectionInterruptedListener);
			_engine.addRelogonBeginListener(relogonBeginListener);
			_engine.addRelogonCompletedListener(relogonCompletedListener);
			isInitListenerFlag = false;
			// These GlobalUtil setters are static, so they apply to every engine, including
			// serverAPIEngine.
			GlobalUtil.setMaxLengthOfUserID((byte) 100);
			GlobalUtil.setTimeOutSecond(3600);
			_engine.setInterval(60000);
			_engine.setWaitResponseTimeoutInSecs(UTUCommonConfig.getTimeoutInSec());
			
			SharedPreferencesLogin sp = new SharedPreferencesLogin(app, "Login_Default");
			int time = sp.getInt("heart_beat_time", UTUCommonConfig.getTimeoutInSec());
			_engine.setHeartBeatSpanInSecs(time);
		}
		return _engine;

	}
	
	/**
	 * True once the kick and push listeners are on the current engine's basic outter. It is reset
	 * for each new engine so the listeners are added to the new one as well.
	 */
	private boolean isInitListenerFlag = false;
	
	/**
	 * Needs _engine to exist already, because it reads the field directly instead of calling
	 * getEngine. The flag is set only when a basic outter is returned, so a null outter leaves it
	 * false and the next call tries again.
	 */
	private void initListener() {
		if (!isInitListenerFlag) {
			try{
				BasicOutter bo = (BasicOutter) _engine.getBasicOutter();
				if(bo!=null){
					bo.addKickedOutListener(kickedOutListener);
					bo.addPushedOutListener(pushedOutListener);
					isInitListenerFlag = true;
				}
			}catch(Exception err){
				err.printStackTrace();
			}
		}
	}
	

	/**
	获取本客户端现在每隔多少秒，向其连接到的服务器像心跳包验证消息
	*/
	public int getHeartBeatSpanInSecs(){
		return getEngine().getHeartBeatSpanInSecs();
	}

	/**
	给本客户端配置间隔多少秒向其连接的服务器发送心跳包验证消息
	@param secs 要配置的秒数
	*/
	public void setHeartBeatSpanInSecs(int secs){
		getEngine().setHeartBeatSpanInSecs(secs);
	}
	
	 
	
	/**
	 * Passes the password to the current engine only. A later resetEngine creates a new engine,
	 * which does not get this value.
	 */
	public void setPassword(String password){
		getEngine().setPassword(password);
	}
	
	/**
	 * Replaces a live engine with a new one and carries the old system token over, so a token set
	 * before UTUInitialize survives the reset. Nothing happens when no engine exists yet.
	 */
	private void resetEngine(){
		if(_engine!=null){
			// While _engine is non-null, getEngine returns the existing instance, so this is the
			// engine being replaced.
			RapidPassiveEngine oldEngine = getEngine();
			String oldSystemToken = oldEngine.getSystemToken();
			if (oldEngine.connected()) {
				try {
					oldEngine.Close();
				} catch (Exception err) {
					err.printStackTrace();
				}
			}
			// Clearing the field makes the next getEngine build and configure a fresh engine.
			_engine = null;
			getEngine().setSystemToken(oldSystemToken);
		}
	}
 

	ICustomizeOutter getCustomizeOutter() {
		return getEngine().getCustomizeOutter();
	}
	public String getCurrentUserID() {
		return currentUserID;
	}

	
	public int getWaitResponseTimeoutInSecs(){
		return getEngine().getWaitResponseTimeoutInSecs();
	} 
 
	public void setWaitResponseTimeOutInSecs( int secs){
		getEngine().setWaitResponseTimeoutInSecs(secs);
	}
	
	IFriendsOutter getFriendsOutter() {
		return getEngine().getFriendsOutter();
	}
	 
	IGroupOutter getGroupOutter() {
		return  getEngine().getGroupOutter();
	}
	IBasicOutter getBasicOutter() {
		return getEngine().getBasicOutter();
	}

	/**
	 * Reports false when the device has no network, without asking the engine. It also reports
	 * false when the engine says it is connected but has no customize outter, since the send and
	 * query paths call methods on that outter.
	 */
	public boolean getConnected() {
		boolean connect= false;
		if(!checkNet()){
			connect = false;
		}else{
			connect = getEngine().connected();
			//如果返回连接但getCustomoutter为空，也认为未连接
			if(connect && getEngine().getCustomizeOutter()==null){
				connect=false;
			}
		}
		
		return connect;
	}
	 
	public boolean checkNet(){
		return UUNetworkManager.checkNetWork(app);
	}

	public String getSystemToken() {
		return getEngine().getSystemToken();
	}

	public void setSystemToken(String token) {
		getEngine().setSystemToken(token);
	}
	
	public int getDefaultPort(){
		return _defaultPort;
	}
	/**
	 * Out-of-range values reset the port to the fallback instead of being rejected. For example
	 * 70000 gives 11521, while 0 and 65535 are accepted.
	 */
	public void setDefaultPort(int port){
		if(port>=0 && port<=65535){
			_defaultPort = port;
		}else{
			_defaultPort=_utuDafaultPort;
		}
	}
	
	/**
	 * Returns an empty string instead of null when the engine has no server address.
	 */
	public String getServerIPAddress(){
		
		return (getEngine().getServerAddress() != null) ? getEngine().getServerAddress().getIp() : "";
	}
	
	/**
	 * _beginRebuildStart and _endRelogonCompleted are only declared here and are not read or
	 * written by the methods below.
	 */
	private Date _beginRebuildStart;
	private Date _endRelogonCompleted;
	/**
	 * Set to the parsed ID only after a successful UTUInitialize, and cleared at its start and on
	 * failure.
	 */
	private UserIDInfo _userIdInfo;// 使用者身份信息
	// 与服务器断开连接
	private EventListener connectionInterruptedListener = new EventListener() {
		@Override
		public void onEvent(Object data) {
			 
			 DisconnectedBroadcastParam arg = new DisconnectedBroadcastParam();
			 arg.DisconnectType = DisconnectTypeEnum.ConnectionInterrupted;
			 arg.Msg =app.getString(R.string.connectInterrupted);
			 sendEngineDisconnectedBroadcast(arg);
			
		}
	};

	// 被踢下线
	private EventListener kickedOutListener = new EventListener() {
		@Override
		public void onEvent(Object data) {
			 DisconnectedBroadcastParam arg = new DisconnectedBroadcastParam();
			 arg.DisconnectType = DisconnectTypeEnum.KickedOut;
			 arg.Msg = app.getString(R.string.kickedOut);
			 ((UTUAppBase)app.getApplicationContext()).setIsRunning(false);
			 sendEngineDisconnectedBroadcast(arg);
		}
	};

	// 被推下线
	private EventListener pushedOutListener = new EventListener() {
		@Override
		public void onEvent(Object data) {
			((UTUAppBase)app.getApplicationContext()).setIsRunning(false);
			DisconnectedBroadcastParam arg = new DisconnectedBroadcastParam();
			arg.DisconnectType = DisconnectTypeEnum.PushedOut;
			arg.Msg = app.getString(R.string.pushedOut);
			Log.d("UUClientEngine", "在其他地方已经登录，所以被迫下线："+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
			Log.d("UUClientEngine", "connected："+_engine.connected());
			sendEngineDisconnectedBroadcast(arg);
		}
	};

	// 开始自动登录
	private EventListener relogonBeginListener = new EventListener() {
		@Override
		public void onEvent(Object data) {
			((UTUAppBase)app.getApplicationContext()).setIsLogining(true);
			Log.d("UUClientEngine", "开始自动登录："+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
			Log.d("UUClientEngine", "connected："+_engine.connected());
		}
	};

	// 自动登录完成
	private EventListener relogonCompletedListener = new EventListener() {
		@Override
		public void onEvent(Object data) {
			((UTUAppBase)app.getApplicationContext()).setIsLogining(false);
			Log.d("UUClientEngine", "结束自动登录："+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
			Log.d("UUClientEngine", "connected："+_engine.connected());
			
			if(data instanceof RespLogon){
				RespLogon rl = (RespLogon)data;
				
				// Any other action in the failure cause leaves the engine as it is, and only a
				// zero result sends the connected broadcast.
				if(rl!=null){
					String failureCause = rl.getFailureCause();
					if(!Utils.isNullOrEmpty(failureCause)){
						LoginReturnInfoContract lr = ContractBase.getInstanceFromString(LoginReturnInfoContract.class, failureCause);
						if(lr!=null && rl.getLogonResult()!=0){
							if (lr.UTUClientLoginAction== UTUClientLoginActionEnum.None) { //需要重来
								close();
								if(((UTUAppBase)app.getApplicationContext()).getIsRunning()){
									sendLoginInfoDisableBroadcast(lr.ErrorMsg);
								}
							} 
						}
					}
					if(rl.getLogonResult()==0){
						sendEngineConnectedBroadcast(false);
					}
				}
			}
			 
		} 
	};

	LocalBroadcastManager localBroad ;
	
	/**
	 * Resolves the host through Utils with 11521 as the default port, whatever port setDefaultPort
	 * has set.
	 */
	public static IPAddressInfo getUTUSeverIpInfo(String hostName)
	{
		return Utils.getIpAddressInfo(hostName, _utuDafaultPort);
	}

	/**
	 * As a side effect, the shared default port is overwritten with the port that was resolved,
	 * which later logons use. An empty string is returned when resolution gives null, and the port
	 * is left unchanged.
	 */
	public String getIPAddress(String hostName){
		IPAddressInfo ipAddressInfo = getUTUSeverIpInfo(hostName);
		if (ipAddressInfo != null) 
		{
			_defaultPort = ipAddressInfo.Port;
			return ipAddressInfo.HostName;
		} else {
			return "";
		}
	}
	
	/**
	 * Pending callbacks are aborted before the engine closes, so none waits for a reply that can
	 * no longer arrive. The app's inited flag is cleared and an EngineClose broadcast with an
	 * empty message tells receivers the disconnect was intentional.
	 */
	public void close(){
		clearAsyncCache();
		if(_engine!=null){
			try{
				_engine.Close();
			}catch(Exception e){
				Log.e("UTUClientEngine_close", e.getMessage());
			}
		}
		((UTUAppBase)app.getApplicationContext()).setIsInited(false);
		DisconnectedBroadcastParam arg = new DisconnectedBroadcastParam();
		arg.DisconnectType = DisconnectTypeEnum.EngineClose;
		arg.Msg = "";
		sendEngineDisconnectedBroadcast(arg);
	}

	/**
	 * 获取UTU服务器信息
	 * @param serverIp 服务器IP地址
	 * @param port 提供服务的端口
	 */
	public UTUServerInfoContract getServerInfo(String serverIp,int port){
		// Logs on to serverIP with the static API engine, a fixed "asuser" identity and a
		// GetServerInfo token. The reply is expected to be a Failed logon whose failure cause
		// carries the server info.
		UTUServerInfoContract contract=null;
	
		UTUCommonConfig.setMaxUserIDLength();
		LoginToken lt = new LoginToken();
		lt.ActionType = LoginActinTypeEnum.GetServerInfo;
		lt.OriginalUserID = "asuser";

		serverAPIEngine.setSystemToken(lt.serializeToString());
		GlobalUtil.setMaxLengthOfUserID((byte) 100);
		
		RespLogon lr = serverAPIEngine.initialize(UTUCommonConfig.getAPIUserID("asuser"), "asuser",serverIp, port,null,app.getApplicationContext());
	 
	
		// The logon result is used as an index into LoginResultEnum.values(), so the server's
		// numeric code must match the enum order.
		if(LoginResultEnum.values()[lr.getLogonResult()]==LoginResultEnum.Failed && !Utils.isNullOrEmpty(lr.getFailureCause()))
		{
			try
			{
				
				UTUServerInfoContract si =ContractBase.getInstanceFromString(UTUServerInfoContract.class, lr.getFailureCause());
				// A parsed contract with ServerID 0 or less is discarded, and the method returns
				// null.
				if(si!=null && si.ServerID>0)
				{
					contract = si;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				Log.d("getServerInfo", e.getMessage());
			}
		}
		else
		{
			Log.d("getServerInfo", "没有获取到服务器信息");
		}
		
		return contract;
	}
	
	 /**
	    发送消息；指定了目标用户时经服务器转发
	      @param messageType 自定义消息的ID
	      @param contract 要发送的消息体，可以为null
	      @param targetUserIDs 目标用户ID，为空时直接发送给服务器
	    */
	    public void send( int messageType , ContractBase contract,  String[] targetUserIDs){
	    	sendThread(messageType, contract, targetUserIDs);
	    }
	    
	    /**
	     * Sends nothing when getConnected is false. With targets, the payload is wrapped for the
	     * server to pass on, and a payload longer than the configured maximum is dropped. Without
	     * targets, a payload longer than the maximum goes through a SendRunable on its own thread,
	     * while a smaller one is sent directly.
	     */
	    private void sendThread( int messageType , ContractBase contract,  String[] targetUserIDs){
	    	 
	    	if(getConnected())
			{ 
	    		byte[] info = (contract==null)?null:contract.serialize();
	    		
	    		long  infoLength = 0;
	    		
	    		if(info!=null && info.length>0){	    			
	    			infoLength = info.length;
	    		}
	    		 
				// A null array and an empty array both count as no target, so the message goes
				// straight to the server under its own type.
				if (targetUserIDs!=null && targetUserIDs.length!=0 ) {  
					
					// 超长的转发消息不发送
					if(infoLength>UTUCommonConfig.getMaxLengthOfMessage())
					{
						return;
					}
					
					
					TransferByServerMessageContract tsm = new TransferByServerMessageContract();
					tsm.Info=info;
					tsm.MessageType=messageType;
					
					ArrayList<String> list = new ArrayList<String>();
					for (String user : targetUserIDs) {
						list.add(user);
					}
					// The server reads the real message type and recipients from the wrapper
					// contract, since the outer send uses the TransferByServerMessage system type.
					tsm.ToUserIDs=list;
					 
	    			
	    			getEngine().getCustomizeOutter().send(UTUSystemMessageTypeEnum.TransferByServerMessage.value(),tsm.serialize());
					 
				}else{
					 
	    			if(infoLength>UTUCommonConfig.getMaxLengthOfMessage())
	    			{	
	    				SendRunable sendRunable = new SendRunable(getEngine(), "_0", messageType, info,true);
	    				Utils.getTherad(sendRunable);
	    			}
	    			else
	    				getEngine().getCustomizeOutter().send(messageType, info);
				}
	    		
				
			
			} 
	    }
	 
	    /**
		发送广播消息(异步)
		*/
		public void sendBoldToSever(int mssageType,byte[] info){
			// Unlike send, this checks neither the connection nor the size and always sends
			// through a SendRunable handed to Utils.getTherad.
			sendBoldThread(mssageType, info);
			
		}
	    
		private void sendBoldThread(int mssageType,byte[] info){

			SendRunable sendRunable = new SendRunable(getEngine(), "_0", mssageType, info,true);
			Utils.getTherad(sendRunable);
		}
	    
  
		/**
		 * Passes a timeout of 0, so no timeout task is started and the callback waits until a
		 * reply, a cancel or clearAsyncCache.
		 */
		public void asyncQuery( int messageType , ContractBase contract, IUTUCallback callBack){  
			asyncQuery( messageType , contract, callBack,0);  
		}
		 
	    
	    /**
	     * Offline, the callback gets a ConnectionInterrupted error and null is returned. With no
	     * callback, this is a plain send returning null. Otherwise the returned UUID key
	     * identifies the request and can be passed to cancelAsyncCache.
	     */
	    public String asyncQuery( int messageType , ContractBase contract, IUTUCallback callBack,int timeoutInSec)
	    {    
	    	String key = null;
	    	if(!getConnected())
			{
	    		if(callBack!=null){
	    			callBack.onError(CallbackErrorTypeEnum.ConnectionInterrupted, app.getString(R.string.cancelTheRequestDueToOffline));
	    		} 
				 
			}else if(callBack==null){
				send(messageType, contract, null);
			}else{
				UUID id = UUID.randomUUID();
				key = id.toString();
				
				byte[] bs = (contract==null)?null:contract.serialize();
				
				AsyncQueryMessageContract c = new AsyncQueryMessageContract();
				c.ID = key;
				c.Info = bs;
				c.MessageType = messageType;
				 
				// The callback is stored before the request goes out, so a reply that comes back
				// quickly through CompleteAsyncMessage still finds it.
				asyncCache.put(key,callBack);
				send(UTUSystemMessageTypeEnum.RequestAsyncQueryMessage.value(), c,null);
				 
				// The timeout task gets the key, the seconds and the cache itself, so it works on
				// the same map as CompleteAsyncMessage.
				if(timeoutInSec>0){
					AsycnQueryAsyncTask    task = new AsycnQueryAsyncTask();
					task.execute(new AsycnQueryTaskParam(key,timeoutInSec,asyncCache));
				}
			}
	    	
	    	
	    	
    		return key;
	    	
    	}
 
	    
	   /**
	    * Removes the entry before calling it, so each callback fires at most once. Replies whose
	    * ID is not in the cache (already cancelled, timed out or aborted) are ignored.
	    */
	   public void CompleteAsyncMessage(AsyncQueryMessageContract msg){
		   if(msg!=null){
			   if(asyncCache.containsKey(msg.ID)){
				   IUTUCallback callback = asyncCache.get(msg.ID);
				   asyncCache.remove(msg.ID); 
				   if(callback!=null){
					   if(msg.IsSuccess){
						   callback.onComplete(msg.Info);
					   }else{
						   callback.onError(CallbackErrorTypeEnum.CustomError, msg.ErrorMsg);
					   }
				   }
			   }
		   }
	    	 

	   } 
    	
	   /**
		 * 取消异步超时缓存
		 */
		public void cancelAsyncCache(String key){
			// Dropping the key means a later reply is ignored and the callback is never called,
			// not even with an error.
			if(!Utils.isNullOrEmpty(key) && asyncCache!=null){
				if(asyncCache.containsKey(key)){
					try{
						asyncCache.remove(key); 
					}catch(Exception e){
						Log.d("cancelAsyncCache", e.getMessage());
					}
				}
			}
		}
    		
	  /**
	   * Pending entries are copied and the map is cleared before any callback runs. A callback
	   * that changes the cache then does not disturb the loop, which would otherwise throw
	   * ConcurrentModificationException. Exceptions from one callback are swallowed so every
	   * remaining callback still gets an Abort error.
	   */
	  private void clearAsyncCache(){
		  
		  
		  HashMap<String, IUTUCallback> asyncCopy = new HashMap<String, IUTUCallback>();
		  for (String key : asyncCache.keySet()) {
			  asyncCopy.put(key, asyncCache.get(key));
		  }
		  asyncCache.clear();
		  for(String key : asyncCopy.keySet()){
			  try{
				  IUTUCallback tmp = asyncCopy.get(key);
				  tmp.onError(CallbackErrorTypeEnum.Abort, "");
			  }catch(Exception e){
				  
			  } 
		  }
	  } 
	    /**
	    同步查询
	     */
	    public <T extends ContractBase> T Query( Class<T> type,int messageType , ContractBase contract){
	    	
	    	// Returns null when offline or when the reply is null or empty, so callers must check
	    	// for null. The cast to T is unchecked and relies on ContractBase.getInstance building
	    	// the requested type.
	    	ContractBase r=null;
			if(getConnected())
			{
				byte[] bs = (contract==null)?null:contract.serialize();
				byte[] returnInfo = getEngine().getCustomizeOutter().query(messageType, bs);
				if (returnInfo!=null && returnInfo.length>0) {
					r= ContractBase.getInstance(type, returnInfo);
				}
			}
			
			return (T)r;
	    }
	    
	      
	     /**
	     
	       发送请求，不处理响应
	         @param messageType 自定义消息的ID
	         @param contract 要发送的消息体，可以为null
	     */
	    public void query(int messageType, ContractBase contract){
	    	// The reply from query is thrown away, and nothing is sent while getConnected is
	    	// false.
	    	if(getConnected()){
				byte[] bs = (contract==null)?null:contract.serialize();
				getEngine().getCustomizeOutter().query(messageType, bs);
			} 
	    }
	    
	      
	     /**
	     
	       向指定终端发送请求，不处理响应
	         @param targetUserID 请求的目标终端ID
	         @param messageType 自定义消息的ID
	         @param contract 要发送的消息体，可以为null
	     */
	    public void query(	String targetUserID  ,int messageType  , ContractBase contract){
	    	if(getConnected()){
				byte[] bs = (contract==null)?null:contract.serialize();
				getEngine().getCustomizeOutter().query(targetUserID, messageType, bs);
			} 
	    }
	    
	    
	    public void setLoginToken(LoginToken loginToken ){
	    	// The machine name is cleared before the token is serialized, so it is not part of the
	    	// system token handed to the engine.
	    	if(loginToken!=null && loginToken.MachineName!=null && loginToken.MachineName!="" ){
	    		loginToken.MachineName="";
			}
	    	setSystemToken(loginToken.serializeToString());
	    }
	    
	      /**
	       * Order matters: pending callbacks are aborted, server info is read and its heartbeat
	       * timeout saved, and only then is the engine reset, so the new engine reads the saved
	       * heart_beat_time. A null logon result, from a thrown exception, becomes a Failed
	       * contract with a cannot-connect message.
	       */
	      public LoginReturnInfoContract UTUInitialize(String useriD,String password , String serverIP,ICustomizeHandler customizeHandler){
	    	 
		    	clearAsyncCache();
		    	_userIdInfo = null;
		    	RespLogon lr=null;
		    	
		    	try{
		    		UTUServerInfoContract si =  getServerInfo(serverIP, getDefaultPort());
		    		if(si!=null){
		    			SharedPreferencesLogin sp = new SharedPreferencesLogin(app, "Login_Default");
		    			sp.setInt("heart_beat_time", si.HeartbeatTimeout);
		    		}
		    	
		    		resetEngine();
		    		// The ID passed to the engine is the one built by UserIDInfo.CreateUserID, not
		    		// the raw useriD; success later turns it back into the plain ID.
		    		currentUserID = UserIDInfo.CreateUserID(useriD);
		    	
		    		lr = getEngine().initialize(currentUserID, password, serverIP, getDefaultPort(), customizeHandler,app.getApplicationContext());
		    	}catch(Exception err){
		    		if(err!=null)
		    		Log.e("UUClientEngine", err.getMessage());
		    	}
		    	// Runs after initialize so the new engine's basic outter can exist when the kick
		    	// and push listeners are attached.
		    	initListener();
		    	 
		    	
		    	LoginReturnInfoContract loginInfoReturn = new LoginReturnInfoContract();
		    	if (lr == null) {
		    		loginInfoReturn.LoginResult = LoginResultEnum.Failed;
					loginInfoReturn.ErrorMsg = String.format(app.getString(R.string.cannotConnectToServer), serverIP);
					return loginInfoReturn; 
		    	 }else{
		    		 String failureCause = lr.getFailureCause();
					 if(lr.getLogonResult()!=0 && !Utils.isNullOrEmpty(failureCause)){
						 loginInfoReturn = ContractBase.getInstanceFromString(LoginReturnInfoContract.class, failureCause); 
						 int i=0;
						 // Each retry resets the engine and logs on under NewUserID. The counter
						 // forces the action to None after the sixth failed retry (i reaches 6),
						 // so at most six logon attempts follow the first. An empty failure cause
						 // ends the loop with a fresh, empty contract.
						 while (loginInfoReturn.UTUClientLoginAction== UTUClientLoginActionEnum.Relogin 
	                                || loginInfoReturn.UTUClientLoginAction== UTUClientLoginActionEnum.ReloginAndReplaceOldUserID) 
	                            {
	                                resetEngine();
	                                // Only for ReloginAndReplaceOldUserID with an existing token:
	                                // OriginalUserID in the token is replaced with the new ID, so
	                                // the server links the new logon to the old identity.
	                                if (!Utils.isNullOrEmpty(getSystemToken()) && loginInfoReturn.UTUClientLoginAction== UTUClientLoginActionEnum.ReloginAndReplaceOldUserID) {
		                            	
		                          	  	 //将旧的登录用户ID替换成新的登录用户ID
	                                	 LoginToken lt = ContractBase.getInstanceFromString(LoginToken.class, getSystemToken());
		                          	     lt.OriginalUserID = UserIDInfo.CreateUserID(loginInfoReturn.NewUserID);
		                          	     setLoginToken(lt); 
		                          	  
		                          }

	                                currentUserID = UserIDInfo.CreateUserID(loginInfoReturn.NewUserID);
	                                try{
	                                	lr = getEngine().initialize(currentUserID, password, serverIP, getDefaultPort(), customizeHandler,app.getApplicationContext());
	                                }catch(Exception error){
	                                	 
	                                } 
		                            initListener();
		                            // If the retry throws, lr keeps its value from the last
		                            // attempt, so a null here means no logon ever returned a
		                            // result. The current ID is turned back into the plain ID
		                            // before the failure is returned.
		                            if (lr == null) {
		                            	currentUserID = UserIDInfo.parse(currentUserID).getUserID();
		                            	loginInfoReturn.LoginResult = LoginResultEnum.Failed;
		                            	 loginInfoReturn.ErrorMsg = String.format(app.getString(R.string.cannotConnectToServer), serverIP);
		                            	return loginInfoReturn;
		                            }
		                            failureCause =lr.getFailureCause();
		                            if (Utils.isNullOrEmpty(failureCause)) {
		                            	loginInfoReturn = new LoginReturnInfoContract();
		                            	break;
		                            } else {
		                            	
		                            	loginInfoReturn =  ContractBase.getInstanceFromString(LoginReturnInfoContract.class, failureCause);
		                            	i++;
		                                if (i > 5)
		                                {
		                                    loginInfoReturn.UTUClientLoginAction = UTUClientLoginActionEnum.None;
		                                }
		                            } 
						 }
					 }    
					 // The contract returned to the caller is rebuilt from the last failure cause,
					 // so it carries the server's ErrorMsg. An unparsable cause falls back to an
					 // empty contract.
					 if(!Utils.isNullOrEmpty(failureCause)){
						 loginInfoReturn = ContractBase.getInstanceFromString(LoginReturnInfoContract.class, failureCause); 
						 if(loginInfoReturn==null){
							 loginInfoReturn = new LoginReturnInfoContract();
						 }
					 }
					  
					 
					  
					 // Success depends only on a zero logon result, not on what the failure cause
					 // contained.
					 loginInfoReturn.LoginResult =( lr.getLogonResult()==0)?LoginResultEnum.Succeed:LoginResultEnum.Failed;
	                 
	                 
	                 if(loginInfoReturn.LoginResult != LoginResultEnum.Succeed){
	                			 currentUserID = "";
	        	 			 _userIdInfo = null;
	        	 			 // The login-disabled broadcast goes out only while the app reports it
	        	 			 // is running, so a logon attempt after a kick-out or push-out does
	        	 			 // not raise it again.
	        	 			 if(((UTUAppBase)app.getApplicationContext()).getIsRunning()){
	        	 				sendLoginInfoDisableBroadcast(loginInfoReturn.ErrorMsg);
	                     }
	        	 			 
	                 }else{    
	            		// On success, the ID built by UserIDInfo.CreateUserID is parsed into
	            		// _userIdInfo, and currentUserID becomes the plain user ID that
	            		// getCurrentUserID returns.
	            		_userIdInfo = UserIDInfo.parse(currentUserID);
	                    currentUserID = _userIdInfo.getUserID();
	                     
	            		
	                } 
		    		 
		    	 }
	    	return loginInfoReturn;
	
	    }
	      
	      
	      
	      
	      /**
	       * Receivers read the server's error text from the msg extra. errMsg may be null when the
	       * failure cause gave none.
	       */
	      private void sendLoginInfoDisableBroadcast(String errMsg){
	    	  final Intent broadcastIntent = new Intent();
			  broadcastIntent.setAction("com.galnovex.u8.ece.utu.login_info_disabled");
			  broadcastIntent.putExtra("com.galnovex.u8.ece.utu.login_info_disabled.msg", errMsg);
			  if(localBroad!=null)
			  localBroad.sendBroadcast(broadcastIntent);
		  }
	      /**
	       * Null until a logon succeeds, and null again after a failed or restarted UTUInitialize.
	       */
	      public UserIDInfo getUserIDInfo(){
	        
	          return _userIdInfo;
	      }
	      
}
