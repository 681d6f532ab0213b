/*
 * One-shot task that restores the connection and login. It acts only when the connection is not
 * stopped, its state is not CONNECTION, and the network is available. It then holds the optional
 * wake lock, reopens the channel if the state is DISCONNECTED, and runs a relogin through the
 * engine if the connection is up but not logged in.
 */
package com.mivetec.es.communicate.core;

import android.os.PowerManager;

import com.mivetec.es.communicate.framework.impl.RapidPassiveEngine;
import com.mivetec.es.communicate.proto.RespLogon;

/**
 * 反向探测线程。
 */
public final class ReconnectThread extends Thread {
	final ClientCnxn cnxn;
	private PowerManager.WakeLock wakeLock;

	public ReconnectThread(ClientCnxn cnxn, PowerManager.WakeLock wakeLock) {
		super();
		this.cnxn = cnxn;
		this.wakeLock=wakeLock;
	}

	@Override
	public final void run() {
		try {			
			if (!this.cnxn.stopped && this.cnxn.connectionState != ConnectionState.CONNECTION && ClientCnxn.networkAvailable) {
				if(wakeLock!=null) {
					wakeLock.acquire();
				}
				if (this.cnxn.connectionState == ConnectionState.DISCONNECTED) {
					this.cnxn.initChannel();
				}
				// The state is read again after initChannel, so a relogin is tried only if the
				// state is CONNCETED by this point.
				if (this.cnxn.connectionState == ConnectionState.CONNCETED && !RapidPassiveEngine.isLogin()) {					
					this.cnxn.logger.debug("relogin to service");
					this.cnxn.engine.reloginBegin();
					RespLogon respLogon=null;
					try{
						respLogon=this.cnxn.engine.getBasicOutter().logon(
								this.cnxn.engine.getSystemToken(), this.cnxn.engine.getPassword()
								);
					}catch(Exception excp){
						respLogon=new RespLogon();
						respLogon.setLogonResult(1);
						respLogon.setFailureCause("登陆超时");
						cnxn.logger.info(excp.getMessage());
					}
					this.cnxn.engine.relogonCompleted(respLogon);
				}
				if(wakeLock!=null&&wakeLock.isHeld()) {
					wakeLock.release();
				}
			}
		} catch (Exception e) {
			this.cnxn.logger.error("ReconnectThread:" + e.toString());
		} finally {
			// The isHeld check avoids a second release when the lock was already released above,
			// and an exception still frees the lock.
			if(wakeLock!=null&&wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}

}
