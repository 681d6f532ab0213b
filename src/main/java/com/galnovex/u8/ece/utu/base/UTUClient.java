/*
 * Client binder that holds the session identity (user ID, password, server ID, app server address)
 * and forwards messaging calls to a UTUClientEngine. The constructor builds the engine, a
 * HandlerFactor, and the user and group managers around the same app. login fills the session
 * fields only when the engine reports success, while LoginOffline restores them from a UserConfig
 * without contacting a server. send, query and asyncQuery pass straight through to the engine, and
 * asyncQuery fills in a default timeout when none is given.
 */
package com.galnovex.u8.ece.utu.base;

import android.os.Binder;

import com.galnovex.u8.ece.utu.base.UserManager.UTUUserManager;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.LoginToken;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.AsyncQueryMessageContract;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.UTUServerInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.LoginResultEnum;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.LoginReturnInfoContract;
import com.galnovex.u8.ece.utu.common.MessageProcess.MsgArgus;
import com.galnovex.u8.ece.utu.common.UTUCommonConfig;
import com.galnovex.u8.ece.utu.common.UserIDInfo;

import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;

/**
 * 融合通信网关客户端（通讯协议对外接口管理）
 */
public class UTUClient extends Binder {
	private UTUClientEngine _clientEngine;
	private String _currentUserID;
	private String _u8AppSever;
	private String _password;
	private String _dbPassWord;
	private long _serverID;
	private Timer _serverTimer;
	
	private UTUUserManager _userManager;
	private UTUGroupManager _groupManager;
	
	/**
	 * 创建融合通信网关客户端
	 */
	public UTUClient(UTUAppBase app)
	{
		this._clientEngine=new UTUClientEngine(app);
		// Created before the managers. Later, login hands it to the engine and ProcessMessage
		// routes through it.
		factory=new HandlerFactor(this, app);
		this._userManager=new UTUUserManager(this, app);
		this._groupManager=new UTUGroupManager(this, app);
    }
	/**
	 * 获取用户管理对象
	 *
	 * @return 用户管理
	 */
	public UTUUserManager getUserManager()
	{
	    return this._userManager;
	}
	
	public UTUGroupManager getGroupManager() {
		return _groupManager;
	}
	
	private UTUClientEngine getUTUClientEngine()
	{
	    return this._clientEngine;
	}

	public void setUTUClientEngine(UTUClientEngine _engine)
	{
	    // Later forwarding calls go to this engine. The password held by the old engine is not
	    // passed on to it.
	    this._clientEngine = _engine;
	}
	
	/**
	 * 获取服务器时间
	 *
	 * @return 服务器时间
	 */
	public Date getServerTime()
	{
	    return TimeHelper.getServerTime();
	}    

	public String getU8AppServer() {
		return _u8AppSever;
	}
	
	public long getServerID(){
		return _serverID;
	}

	/**
	 * 当前用户ID
	 */
	public String getCurrentUserID() {
		return _currentUserID;
	}
	
	public String getPassword(){
		return _password;
	}
	public void setPassword(String _password){
		this._password = _password;
		// Keeps the client's and the engine's password in step.
		this._clientEngine.setPassword(_password);
	}
	
	public long getServerID(String domain)
	{
	    // Resolves the domain to an IP and asks that server, on the engine's default port, for its
	    // info. Returns its ServerID, or 0 if no info comes back; unlike getServerID(), the result
	    // is not stored.
	    String ipAddress = this._clientEngine.getIPAddress(domain);
	    UTUServerInfoContract sInfoContract = this._clientEngine.getServerInfo(ipAddress, this._clientEngine.getDefaultPort());
	    if (sInfoContract != null)
	    {
	        return sInfoContract.ServerID;
	    }
	    return 0;
	}
	
	public void getOfflineMessageForMobile(){
		this._clientEngine.getOfflineMessageForMobile();
	}
	
	public void LoginOffline(UserConfig userConfig){
		// A null config leaves the session fields unchanged.
		if(userConfig!=null){
			this._serverID=userConfig.serverId;
			this._currentUserID=userConfig.userId;
			this._password=userConfig.password;
		}
	}
	
	public LoginReturnInfoContract login(String domain, String userID, String password, LoginToken loginToken)
	{
		// The token's original user ID must be set before the engine stores the token and uses it
		// to initialize.
		loginToken.OriginalUserID=UserIDInfo.CreateUserID(userID);
		_clientEngine.setLoginToken(loginToken);
	    String ip = _clientEngine.getIPAddress(domain);
	    LoginReturnInfoContract lr= _clientEngine.UTUInitialize(userID, password, ip, factory);
	    // On any result other than Succeed, the session fields keep their previous values, so the
	    // caller has to inspect LoginResult. The current user ID comes from the engine, not from
	    // the userID argument.
	    if(lr.LoginResult==LoginResultEnum.Succeed){
	    	this._password = lr.Password;
	    	this._u8AppSever = lr.U8AppServerAddress;
	    	this._serverID = lr.ServerID;
			this._currentUserID = _clientEngine.getCurrentUserID();
			_clientEngine.sendEngineConnectedBroadcast(true);
	    }
		return lr;
	}
	
	public void ProcessMessage(int informationType,MsgArgus arg){
		factory.processMessage(informationType, arg);
	}
	
	public Hashtable<String,String> getFaceMap(){
		// Built on the first call and reused, mapping image file names to text codes. The
		// numbering has gaps, so only these 13 names resolve.
		if(faceMap==null){
			faceMap = new Hashtable<String,String>();
			faceMap.put("1.gif", "/微笑");
			faceMap.put("2.gif", "/偷笑");
			faceMap.put("3.gif", "/脸红");
			faceMap.put("4.gif", "/色");
			faceMap.put("5.gif", "/调皮");
			faceMap.put("7.gif", "/饿");
			faceMap.put("9.gif", "/惊讶");
			faceMap.put("10.gif", "/疑问");
			faceMap.put("11.gif", "/哼");
			faceMap.put("13.gif", "/叫");
			faceMap.put("16.gif", "/沮丧");
			faceMap.put("17.gif", "/敲打");
			faceMap.put("18.gif", "/怒");
		}
		return faceMap;
	}
	
	/**
	 * 完成获取异步请求
	 * @param msg
	 */
	public void CompleteAsyncMessage(AsyncQueryMessageContract msg){
		this._clientEngine.CompleteAsyncMessage(msg);
	}	
	
	public void close()
	{
	    this._clientEngine.close();
	}
	
	public void send(int messageType, ContractBase message, String[] toUsers)
	{
	    _clientEngine.send(messageType, message, toUsers);
	}
	
	public void query(int messageType, ContractBase message)
	{
		_clientEngine.query(messageType, message);
	}
	
	public <T extends ContractBase> T Query(Class<T> responseType, int messageType, ContractBase message)
	{
		return _clientEngine.Query(responseType, messageType, message);
	}
	
	public String asyncQuery(int informationType, ContractBase message, IUTUCallback callBack){
		// The configured timeout is in seconds and the engine takes milliseconds: if
		// getTimeoutInSec returns 30, the engine gets 30000.
		return this.asyncQuery(informationType, message, callBack, UTUCommonConfig
				.getTimeoutInSec() * 1000);
	}
	
	public String asyncQuery(int informationType, ContractBase message, IUTUCallback callBack,int timeout){
		return _clientEngine.asyncQuery(informationType, message, callBack,timeout);
	}
	
	public boolean getConnected(){
		return _clientEngine.getConnected();
	}
	public void cancelAsyncCache(String messageID){
		_clientEngine.cancelAsyncCache(messageID);
	}
	/**
	 * Null until getFaceMap first runs.
	 */
	private Hashtable<String,String> faceMap;
	HandlerFactor factory = null;
}
