/*
 * Keeps the chat client logged in from a background Android service and turns local broadcasts
 * from the client engine into status-bar notifications and activity launches. Bound activities get
 * the service through UTUServiceBinder and drive it with the flag setters. setIsRunning(true)
 * starts a polling thread that probes the server and calls login until setIsInited marks success.
 * msgReceiver dispatches each registered action, and UTUBackTaskListener tracks foreground or
 * background state in isBackTask, which decides between a sound broadcast and a full notification.
 * The main thread, the receiver and worker threads all read and write these fields, and both
 * notifications share id 2321.
 */
package com.galnovex.u8.ece.utu.base.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.galnovex.u8.ece.utu.base.ClientEngineBase;
import com.galnovex.u8.ece.utu.base.R;
import com.galnovex.u8.ece.utu.base.UTUAppBase;
import com.galnovex.u8.ece.utu.base.UTUClient;
import com.galnovex.u8.ece.utu.base.UserConfig;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.base.db.PhotoData;
import com.galnovex.u8.ece.utu.base.db.SharedPreferencesLogin;
import com.galnovex.u8.ece.utu.base.db.UserConfigData;
import com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage.NotificationInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.IPAddressInfo;
import com.galnovex.u8.ece.utu.common.Contracts.LoginToken;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.DisconnectTypeEnum;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.DisconnectedBroadcastParam;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.MobileLogContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.LoginResultEnum;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.LoginReturnInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.NewMsgNotificationSoundType;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonCustomInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.common.Log;
import com.galnovex.u8.ece.utu.common.Utils;

import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;

public class utuservices extends Service {

	private static final String TAG = "utuservice";
	/**
	 * Created on the first onBind and returned to every later bind.
	 */
	UTUServiceBinder binder;
	/**
	 * Cached id of the platform large-icon view. Zero means not resolved yet or resolution failed,
	 * so getBigIconId tries again on its next call.
	 */
	int bigIconId = 0;

	/**
	 * Per-source message counts since the last clear. They are cleared when the app returns to the
	 * foreground, when running stops, and on each foreground notification.
	 */
	HashMap<String, Integer> msgCount;
	/**
	 * Total shown in summary texts. showNotification recomputes it every time and reads nothing
	 * from its earlier value.
	 */
	int allCount = 0;
	NotificationManager notificationManager;
	LocalBroadcastManager localBroadcastManager;
	String packageName;
	ActivityManager activityManager;
	List<ActivityManager.RunningAppProcessInfo> appProcesses;
	PowerManager.WakeLock mWakeLock;

	private Bitmap userPhoto;
	private String userName;
	UTUAppBase appBase;
	UserConfig userConfig;

	UTUClient clientEngine;
	UTUClientListenser clientListenser;

	/**
	 * True while UTUBackTaskListener last judged the app to be in the background. It routes
	 * incoming messages to showNotification and suppresses login-failure broadcasts.
	 */
	boolean isBackTask;
	/**
	 * While true, the listener thread may keep retrying login. Clearing it through setIsRunning
	 * resets the login state.
	 */
	boolean isRunning;
	/**
	 * Created lazily by getPhoto with inSampleSize 2, so stored custom photos are decoded at half
	 * width and height.
	 */
	BitmapFactory.Options options;

	/**
	 * Filled by the getlocation broadcast. The delayed task in sendLoginLog reads it and resets it
	 * to null.
	 */
	private String location = null;
	private boolean isLogining = false;
	private boolean isInited = false;
	private boolean isReged = false;
	private boolean isMainActivityDestroyed = true;
	private boolean hasNewVersion = false;
	/**
	 * Set after a push-out or kick-out. While it is true, login returns without doing anything.
	 */
	private boolean isOut = false;

	public boolean getIsMainActivityDestroyed() {
		return isMainActivityDestroyed;
	}

	public void setIsMainActivityDestroyed(boolean isMainActivityDestroyed) {
		this.isMainActivityDestroyed = isMainActivityDestroyed;
	}

	public void setHasNewVersion(boolean hasNewVersion) {
		this.hasNewVersion = hasNewVersion;
	}

	public boolean getHasNewVersion() {
		return this.hasNewVersion;
	}

	public UTUClient getClient() {
		return clientEngine;
	}

	/**
	 * Builds a new engine from appBase. Callers that call getClient afterwards get the new
	 * instance.
	 */
	public void resetClient() {
		clientEngine = new UTUClient(appBase);
	}
	
	public UserConfig getUserConfig() {
		return userConfig;
	}
	
	public void setUserConfig(UserConfig config) {
		userConfig = config;
	}

	/**
	 * Only a false-to-true change starts a new UTUClientListenser, so repeated true calls add no
	 * threads. Setting false clears the login flags, cached user name and counts and asks the
	 * application to close the client. The listener loop then ends, because it checks isRunning.
	 */
	public void setIsRunning(boolean isRunning) {
		if (isRunning && !this.isRunning) {
			this.isRunning = isRunning;
			clientListenser = new UTUClientListenser();
			clientListenser.start();
		} else {
			this.isRunning = isRunning;
			if (!isRunning) {
				isLogining = false;
				isInited = false;
				userName = null;
				msgCount.clear();
				if (appBase == null) {
					appBase = (UTUAppBase) getApplication();
				}
				appBase.closeClient();
			}
		}
	}

	public boolean getIsLogining() {
		return isLogining;
	}

	/**
	 * Every change, set or cleared, sends a login_state_change broadcast with no extras, so
	 * receivers must call getIsLogining. Nothing is sent before onCreate has created the broadcast
	 * manager.
	 */
	public void setIsLogining(boolean isLogining) {
		this.isLogining = isLogining;
		Intent broadcastIntent = new Intent(
				"com.galnovex.u8.ece.utu_login_state_change");
		if (localBroadcastManager != null) {
			localBroadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	public boolean getIsRunning() {
		return isRunning;
	}

	/**
	 * Setting true ends the listener loop, whose condition needs !isInited. It also asks appBase
	 * to compare group versions unless the app reports it started by itself.
	 */
	public void setIsInited(boolean isInited) {
		this.isInited = isInited;
		if (appBase == null) {
			appBase = (UTUAppBase) getApplication();
		}
		if (isInited && !appBase.getIsStartedBySelf()) {
			appBase.comparePrivateGroupVersion();
		}
	}

	public boolean getIsInited() {
		return isInited;
	}

	public boolean getIsOut() {
		return this.isOut;
	}

	public void setIsOut(boolean isOut) {
		this.isOut = isOut;
	}

	/**
	 * The cached bitmap becomes the large icon of the background-running notification.
	 */
	public void setPhoto(int photoType, String photoName) {
		userPhoto = getPhoto(photoType, photoName);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// These services feed notifications, foreground detection and local broadcasts. msgCount
		// must exist here because setIsRunning(false) and the receiver clear it.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		packageName = getPackageName();
		isRunning = false;
		isBackTask = false;
		msgCount = new HashMap<String, Integer>();

		appBase = (UTUAppBase) getApplication();
		Log.d(TAG, "onCreate...");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand...");
		super.onStartCommand(intent, flags, startId);

		if (clientEngine == null) {
			clientEngine = new UTUClient((UTUAppBase) getApplication());
			Log.d(TAG, "new utuclientengine...");
		}

		if (!isReged) {
			Log.d(TAG, "register broadcast...");
			registerBroadcast();
			isReged = true;
		}

		if (appBase == null) {
			appBase = (UTUAppBase) getApplication();
		}

		if (appBase.getIsStartedBySelf()) {
			Log.d(TAG, "inKeyguardRestrictedInputMode...");
			setIsRunning(true);
		}

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy...");
		// Clearing isRunning first lets the listener loop stop. The closing System.exit(0) then
		// ends the whole process, not just the service.
		isRunning = false;
		clientListenser = null;
		if (clientEngine != null) {
			clientEngine.close();
		}
		if (isReged) {
			unregisterBroadcast();
			isReged = false;
		}
		notificationManager.cancel(2321);
		super.onDestroy();
		System.exit(0);
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (binder == null) {
			binder = new UTUServiceBinder();
		}
		return binder;
	}

	/**
	 * LocalBroadcastManager delivers these on the main thread. Any branch that may block on the
	 * network therefore starts its own thread.
	 */
	BroadcastReceiver msgReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String msg = intent.getAction();
			if (msg != null) {
				// A running service re-checks foreground state on a new thread. A stopped service
				// only drops the counts and the notification.
				if ("com.galnovex.u8.ece.utu.back_groud_running"
						.equals(msg)) {
					if (isRunning) {
						new UTUBackTaskListener().start();
					} else {
						msgCount.clear();
						notificationManager
								.cancel(2321);
					}
				} else if ("com.galnovex.u8.ece.utu.base.ClientEngineBase.EngineConnected"
						.equals(msg)) {
					// A missing extra counts as a manual login, which is logged as "login" rather
					// than "relogin".
					boolean isManual = intent.getBooleanExtra("isManual",
							true);
					sendLoginLog(isManual);
				} else if (msg
						.equalsIgnoreCase("com.galnovex.u8.ece.utu.base.ClientEngineBase.ConnectionInterruptedListener")) {
					// Every interruption resets the user-config flag and the user manager cache,
					// but only PushedOut and KickedOut stop the service. isOut is set before
					// running stops, so later login calls return at once.
					appBase.setIsUserConfigNew(false);
					clientEngine.getUserManager().setCacheNull();
					DisconnectedBroadcastParam intentParam;
					intentParam = (DisconnectedBroadcastParam) intent
							.getSerializableExtra("com.galnovex.u8.ece.utu.base.ClientEngineBase.ConnectionInterruptedListener.Key");
					if (intentParam.DisconnectType == DisconnectTypeEnum.PushedOut
							|| intentParam.DisconnectType == DisconnectTypeEnum.KickedOut) {
						utuservices.this.setIsOut(true);
						utuservices.this.setIsRunning(false);
						if (clientEngine != null) {
							clientEngine.close();
						}
						utuservices.this
								.disconnected(intentParam.DisconnectType);
					}
				} else if (isRunning
						&& msg.equalsIgnoreCase("com.galnovex.u8.ece.utu.common.notification")) {
					NotificationInfoContract intentParam = (NotificationInfoContract) intent
							.getSerializableExtra("com.galnovex.u8.ece.utu.common.notification.key");
					if (intentParam == null) {
						if (!isBackTask) {
							msgCount.clear();
						}
						return;
					}
					if (!isBackTask) {
						msgCount.clear();
						if(userConfig == null) {
							userConfig = new UserConfigData(getApplicationContext()).getUserConfig();
						}
						if (userConfig.isSound || userConfig.isVibrate) {
							Intent sound = new Intent(
									"com.galnovex.u8.ece.utu.common.notification_sound");
							sound.putExtra(
									"com.galnovex.u8.ece.utu.common.notification.key",
									intentParam.sourceID);
							localBroadcastManager.sendBroadcast(sound);
						}
						return;
					}
					showNotification(intentParam);
				} else if (msg
						.equalsIgnoreCase("com.galnovex.u8.ece.utu.login_info_disabled")) {
					// Running stops before the main activity opens with the server's error text.
					setIsRunning(false);
					String errMsg = intent
							.getStringExtra("com.galnovex.u8.ece.utu.login_info_disabled.msg");
					loginInfoDisabled(errMsg);
				} else if ("com.galnovex.u8.ece.utu.update".equals(msg)) {
					SharedPreferencesLogin spLogin = new SharedPreferencesLogin(
							appBase, "Login_Default");
					// A new version is flagged when comparing the running version with the stored
					// update version returns a negative value.
					setHasNewVersion(Utils.CompareStringIgnoreCase(
							appBase.getAppVersion(),
							spLogin.getUpdateVersion()) < 0);
				} else if ("com.galnovex.u8.ece.utu.getlocation".equals(msg)) {
					location = intent.getStringExtra("location");
				} else if ("com.galnovex.u8.ece.utu.login_right_now".equals(msg)) {
					// Checked first on the main thread to skip useless threads, then again inside
					// the thread. isSocketConnected can block for 20 seconds, plus 15 more on
					// refusal, so the work cannot run on the receiver's thread.
					if (!clientEngine.getConnected() && !isLogining
							&& isRunning) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								setIsLogining(true);
								if (userConfig == null) {
									UserConfigData config = new UserConfigData(
											getApplicationContext());
									userConfig = config.getUserConfig();
								}
								if (isRunning
										&& isSocketConnected(userConfig.server)
										&& !clientEngine.getConnected()) {
									login();
								}
								setIsLogining(false);
							}
						}).start();
					}
				}
			}
		}

	};

	/**
	 * Eight local actions, all handled by msgReceiver. Global broadcasts do not reach it.
	 */
	private void registerBroadcast() {
		IntentFilter intentFilter = new IntentFilter("com.galnovex.u8.ece.utu.common.notification");
		intentFilter
				.addAction("com.galnovex.u8.ece.utu.base.ClientEngineBase.ConnectionInterruptedListener");
		intentFilter.addAction("com.galnovex.u8.ece.utu.base.ClientEngineBase.EngineConnected");
		intentFilter.addAction("com.galnovex.u8.ece.utu.login_info_disabled");
		intentFilter.addAction("com.galnovex.u8.ece.utu.update");
		intentFilter.addAction("com.galnovex.u8.ece.utu.login_right_now");
		intentFilter.addAction("com.galnovex.u8.ece.utu.back_groud_running");
		intentFilter.addAction("com.galnovex.u8.ece.utu.getlocation");
		
		localBroadcastManager.registerReceiver(msgReceiver, intentFilter);
	}

	private void unregisterBroadcast() {
		localBroadcastManager.unregisterReceiver(msgReceiver);
	}

	/**
	 * Hands bound clients a direct reference to the service, so they must run in the same process.
	 */
	public class UTUServiceBinder extends Binder {
		public utuservices getUTUService() {
			return utuservices.this;
		}
	}

	/**
	 * Retries login while running and not yet initialized. Each pass with no login in progress and
	 * no connection loads the config if needed, probes the server, and logs in only if the probe
	 * succeeds.
	 */
	class UTUClientListenser extends Thread {
		@Override
		public void run() {
			while (isRunning && !isInited) {
				// 判断网络
				try {
					if(isRunning && !getIsLogining()) {
						if (clientEngine != null && !clientEngine.getConnected()) {
							setIsLogining(true);
							if (userConfig == null) {
								UserConfigData config = new UserConfigData(
										getApplicationContext());
								userConfig = config.getUserConfig();
							}
							if (isSocketConnected(userConfig.server)) {
								login();
							}
							setIsLogining(false);
						}
						// A 10 second pause between attempts. Exceptions, including interrupts,
						// are printed and the loop goes on.
						Thread.sleep(10000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			}
		}
	}

	/**
	 * A one-shot check. It acts only when foreground state changes: returning to the foreground
	 * removes notification 2321 and clears counts, and first entering the background posts the
	 * running icon if the config allows it.
	 */
	class UTUBackTaskListener extends Thread {
		@Override
		public void run() {
			try {
				if (isAppOnForeground()) {// 应用程序在前台
					if (isBackTask) {
						notificationManager
								.cancel(2321);
						msgCount.clear();
					}
					isBackTask = false;
				} else {// 应用程序在后台（不可见）
					if (!isBackTask) {
						isBackTask = true;
						if (userConfig != null && userConfig.isShowIcon) {
							backTaskRunning();
						}
					}
				}
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
	}

	/**
	 * Waits 500 ms when a location is already known, otherwise 10000 ms, giving a getlocation
	 * broadcast time to arrive. After sending, location is reset so the next log waits for a fresh
	 * value. The Handler binds to the caller's looper, which is the main thread when called from
	 * msgReceiver.
	 */
	private void sendLoginLog(boolean isManual) {
		final MobileLogContract logContract = new MobileLogContract();
		logContract.UserId = clientEngine.getCurrentUserID();
		logContract.MacAddress = appBase.getMacAddress();
		logContract.ActionType = isManual ? "login" : "relogin";
		logContract.NetType = appBase.getNetworType();
		logContract.Memo = isManual ? "Manual" : "Reconnect";

		int delay = 500;

		if (location == null) {
			delay = 10000;
		}

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				logContract.Location = location;
				Log.d(TAG, location);
				clientEngine.getUserManager().sendLogInfo(logContract);
				location = null;
			}
		}, delay);
	}

	/**
	 * Returns silently when isOut is set or there is no network. On success it saves the login,
	 * marks the service initialized, which ends the listener loop, and starts a background check
	 * so the icon appears if the app is already hidden.
	 */
	private void login() {
		Log.d(TAG, "login...");
		if(!isOut) {
			if (appBase == null) {
				appBase = (UTUAppBase) getApplication();
			}
			if (clientEngine == null) {
				clientEngine = new UTUClient(appBase);
			}
			if (appBase.checkNetWork()) {
				if (userConfig == null) {
					UserConfigData config = new UserConfigData(appBase);
					userConfig = config.getUserConfig();
				}
                LoginToken loginToken = new LoginToken();
                loginToken.OnlineState = userConfig.onlineState;
                loginToken.DeviceInfo = appBase.getDeviceInfo();
				String errMsg = "";
				try {
					LoginReturnInfoContract lr = clientEngine.login(userConfig.server,
							userConfig.userId, userConfig.password, loginToken);
					if (lr != null && lr.LoginResult == LoginResultEnum.Succeed) {
						Log.d(TAG, "login success...");
						// saveSettings runs before userId is overwritten, so preferences keep the
						// entered id while RealUserId gets the engine's id.
						saveSettings();
						userConfig.userId = clientEngine.getCurrentUserID();
						UserConfigData userConfigSaver = new UserConfigData(appBase);
						userConfigSaver.save(userConfig.toHashMap());
						setIsInited(true);
						setIsRunning(true);
						new UTUBackTaskListener().start();
						return;
					} else if (lr != null) {
						errMsg = lr.ErrorMsg;
					}
				} catch (Exception e) {
					if (e != null) {
						errMsg = e.getMessage();
					}
				}
	
				// Failure is reported only while the app is in the foreground. Background attempts
				// fail silently, and the listener retries them.
				if (!isBackTask) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.galnovex.u8.ece.utu_login_failed");
					broadcastIntent.putExtra("com.galnovex.u8.ece.utu_login_failed_msg", errMsg);
					if (localBroadcastManager != null) {
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
		}
	}

	/**
	 * Writes into the "Login_Default" preferences. IsStart true and IsFirst false record that a
	 * login has succeeded.
	 */
	private void saveSettings() {
		SharedPreferencesLogin spLogin = new SharedPreferencesLogin(appBase,
				"Login_Default");
		spLogin.setRealUserId(clientEngine.getCurrentUserID());
		spLogin.setServerId(clientEngine.getServerID());
		spLogin.setServer(userConfig.server);
		spLogin.setUserId(userConfig.userId);
		spLogin.setPassword(userConfig.password);
		spLogin.setIsStart(true);
		spLogin.setIsFirst(false);
	}

	/**
	 * Opens MainActivity on tab 0, passing the disconnect type under the same key the engine's
	 * broadcast uses. NEW_TASK is needed because a service has no task of its own. If the class is
	 * missing or the intent is canceled, the error is printed and notification 2321 stays.
	 */
	private void disconnected(DisconnectTypeEnum disconnectType) {
		try {
			Intent intent = new Intent();
			intent.putExtra("currentTabId", 0);
			intent.putExtra(
					"com.galnovex.u8.ece.utu.base.ClientEngineBase.ConnectionInterruptedListener.Key",
					disconnectType);
			intent.setAction("com.galnovex.u8.ece.utu.base.ClientEngineBase.ConnectionInterruptedListener");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(this, Class.forName("com.galnovex.u8.ece.utu.activity.MainActivity"));

			PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			pi.send();
			notificationManager.cancel(2321);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same launch pattern as disconnected, but it passes the server's error message instead of a
	 * disconnect type.
	 */
	private void loginInfoDisabled(String errMsg) {
		try {
			Intent intent = new Intent();
			intent.putExtra("currentTabId", 0);
			intent.putExtra(
					"com.galnovex.u8.ece.utu.login_info_disabled.msg",
					errMsg);
			intent.setAction("com.galnovex.u8.ece.utu.login_info_disabled");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(this, Class.forName("com.galnovex.u8.ece.utu.activity.MainActivity"));
	
			PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			pi.send();
			notificationManager.cancel(2321);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * True only when a process named exactly as the package reports IMPORTANCE_FOREGROUND. A null
	 * process list counts as background.
	 */
	private boolean isAppOnForeground() {
		boolean res = false;
		appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) {
			return res;
		}
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				res = true;
				break;
			}
		}
		return res;
	}

	/**
	 * 显示后台运行通知
	 */
	private void backTaskRunning() {
		// The name and photo are read from the local chat database only while userName is empty,
		// so they are fetched once until setIsRunning(false) clears the name. A missing CustomInfo
		// is replaced with a default so getPhoto still gets a type and name.
		if (Utils.isNullOrEmpty(userName)) {
			if(userConfig == null) {
				UserConfigData userData = new UserConfigData(
						this.getApplicationContext());
				userConfig = userData.getUserConfig();
			}
			ChatData data = new ChatData(this);
			PersonInfo myInfo = data.getPersonInfo(userConfig.userId);
			data.close();
			if (myInfo != null) {
				userName = myInfo.UserName;
				if (myInfo.CustomInfo == null) {
					myInfo.CustomInfo = new PersonCustomInfo();
				}
				userPhoto = getPhoto(myInfo.CustomInfo.PhotoType,
						myInfo.CustomInfo.PhotoName);
			}
		}
		// Tapping relaunches through WelcomeActivity with the launcher action. If the class is
		// missing, the intent has no target class.
		Intent intent = new Intent()
				.setAction(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER)
				.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);// 如果进程已经运行则不需要重新Activity
		try {
			intent.setClass(getApplication(), Class.forName(
					"com.galnovex.u8.ece.utu.activity.WelcomeActivity"));
		} catch (ClassNotFoundException e) {

			e.printStackTrace();
		}
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// "UU" is the title whenever no user name was found.
		String title = "UU";
		if (!Utils.isNullOrEmpty(userName)) {
			title = userName;
		}
		Notification notification = getBackTaskRunningNotification(pi, title,
				getString(R.string.UUBackTask));
		notificationManager.notify(2321,
				notification);

	}

	/**
	 * Uses the older Notification fields. The large icon is swapped for the user photo only when
	 * the internal view id resolved, a content view exists and a photo was loaded.
	 */
	@SuppressWarnings("deprecation")
	private Notification getBackTaskRunningNotification(PendingIntent pi,
			String title, String content) {
		Notification notification = new Notification();
		notification.icon = Utils.getDrawableId(this.getApplicationContext(),
				"statusbar_icon_default");
		notification.contentIntent = pi;
		notification.setLatestEventInfo(this, title, content, pi);
		int iconId = this.getBigIconId();
		if (notification.contentView != null && iconId != 0
				&& this.userPhoto != null) {
			notification.contentView.setImageViewBitmap(iconId, userPhoto);
		}
		notification.when = System.currentTimeMillis();
		// 持续显示
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		// 自动取消
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		return notification;
	}

	@SuppressWarnings("deprecation")
	private void showNotification(NotificationInfoContract messageContract) {
		Notification notification = new Notification();

		notification.icon = Utils.getDrawableId(this.getApplicationContext(),
				"statusbar_icon_news");
		notification.when = messageContract.time;
		// 持续显示
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		// 自动取消
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		if(userConfig == null) {
			userConfig = new UserConfigData(getApplicationContext()).getUserConfig();
		}
		if (userConfig != null) {
			if (userConfig.isSound) {
				if (userConfig.soundType == NewMsgNotificationSoundType.UU) {
					notification.sound = Uri.parse("android.resource://" + getPackageName()
							+ "/"
							+ Utils.getRawId(
									this.getApplicationContext(), "msg"));
				} else {
					notification.defaults |= Notification.DEFAULT_SOUND;
				}
			}
			if (userConfig.isVibrate) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
		}

		// The sender is added to the list if absent, so the current sender is always counted.
		if (!messageContract.sourceIDList.contains(messageContract.sourceID)) {
			messageContract.sourceIDList.add(messageContract.sourceID);
		}

		for (String item : messageContract.sourceIDList) {
			if (msgCount.containsKey(item)) {
				msgCount.put(item,
						msgCount.get(item) + 1);
			} else {
				msgCount.put(item, 1);
			}
		}

		// The total is the contract's msgCount minus the list size, plus all stored counts.
		// Example: an empty map with msgCount 3 and list [A] gives A:1 and 3-1+1 = 3. A next
		// message with msgCount 2 and list [B] gives A:1, B:1 and 2-1+2 = 3.
		allCount = messageContract.msgCount
				- messageContract.sourceIDList.size();
		for (int item : msgCount.values()) {
			allCount += item;
		}

		// With message display off, the sender and text are replaced by "UU" and a count. With it
		// on, one source with several messages shows the name and total, and several sources show
		// a generic title with the source count and total.
		if (userConfig != null
				&& !userConfig.isShowMessage) {
			messageContract.sourceName = "UU";
			messageContract.summaryMsg = String.format(
					getString(R.string.youGetSomeMessages),
					allCount);
			notification.tickerText = new String(messageContract.summaryMsg);
		} else {
			// tickerText
			notification.tickerText = String.format(
					"%1$s:%2$s",
					new String(messageContract.sourceName),
					new String(messageContract.summaryMsg));

			if (msgCount.size() == 1) {
				if (msgCount.get(messageContract.sourceID) > 1) {
					String userName = new String(messageContract.sourceName);
					messageContract.sourceName = String.format(
							getString(R.string.someMessages),
							userName, allCount);
				}
			} else {
				messageContract.sourceName = "UU";
				messageContract.summaryMsg = String
						.format(getString(R.string.someUsersSendSomeMessages),
								msgCount.size(), allCount);
			}
		}

		Intent intent = messageContract.intent;
		// The message's own intent is used only when it exists and a single source is counted.
		// Otherwise MainActivity opens on tab 0, and a missing class returns without posting
		// anything.
		if (intent == null || msgCount.size() > 1) {
			try {
				intent = new Intent();
				intent.putExtra("currentTabId", 0);
				intent.setClass(
						this.getApplication(),
						Class.forName("com.galnovex.u8.ece.utu.activity.MainActivity"));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				return;
			}
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);// 如果进程已经运行则不需要重新Activity
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = pi;
		notification.setLatestEventInfo(this, messageContract.sourceName,
				messageContract.summaryMsg, pi);

		int iconId = this.getBigIconId();
		// The sender's photo is shown only for a single visible source. Hidden content or several
		// senders get the generic icon.
		if (notification.contentView != null && iconId != 0) {
			if (userConfig.isShowMessage
					&& msgCount.size() == 1) {
				notification.contentView.setImageViewBitmap(iconId,
						getPhoto(messageContract.photoType,
								messageContract.photoName));
			} else {
				notification.contentView.setImageViewResource(iconId, Utils
						.getDrawableId(this.getApplicationContext(),
								"statusbar_noticeicon"));
			}
		}

		// Reuses id 2321, so a message notification replaces the background-running one and later
		// messages replace earlier ones.
		notificationManager.cancel(2321);
		notificationManager.notify(2321, notification);
	}

	/**
	 * Reads the platform's internal "icon" view id by reflection and caches it. A failure leaves
	 * 0, and callers then skip setting the large icon.
	 */
	private int getBigIconId() {
		if (bigIconId == 0) {
			Field field;
			try {
				field = Class.forName("com.android.internal.R$id").getField(
						"icon");
				field.setAccessible(true);
				bigIconId = field.getInt(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bigIconId;
	}

	/**
	 * Type 0 loads a packaged drawable by name and caps it at 72 pixels. Other types decode the
	 * stored custom photo at sample size 2, only when its stored type is 1 and bytes exist, and do
	 * not resize it. Anything that fails falls back to the resized statusbar_noticeicon drawable.
	 */
	private Bitmap getPhoto(int photoType, String photoName) {
		Bitmap reBitmap = null;
		if (options == null) {
			options = new BitmapFactory.Options();
			options.inSampleSize = 2;
		}
		if (photoType == 0) {// 系统头像
			int photoId = Utils.getDrawableId(this.getApplicationContext(),
					photoName);
			reBitmap = BitmapFactory
					.decodeResource(this.getApplicationContext()
							.getResources(), photoId);
			if (reBitmap != null) {
				reBitmap = resetBitmapSize(reBitmap);
			}
		} else {
			PersonCustomInfo customInfo = PhotoData.getInstance(
					this.getApplicationContext()).getUserPhotoByName(photoName);
			if (customInfo.PhotoType == 1 && customInfo.PhotoImage != null) {
				reBitmap = Utils.Bytes2Bimap(customInfo.PhotoImage, options);
			}
		}

		if (reBitmap == null) {
			int photoId = Utils.getDrawableId(this.getApplicationContext(),
					"statusbar_noticeicon");
			reBitmap = BitmapFactory
					.decodeResource(this.getApplicationContext()
							.getResources(), photoId);
			reBitmap = resetBitmapSize(reBitmap);
		}
		return reBitmap;
	}

	private Bitmap resetBitmapSize(Bitmap bitMap) {
		// When either side exceeds 72, each axis is scaled on its own to exactly 72x72, so the
		// aspect ratio is not kept: 144x96 uses factors 0.5 and 0.75. Smaller images such as 72x40
		// come back unchanged.
		if (bitMap.getWidth() > 72 || bitMap.getHeight() > 72) {
			int width = bitMap.getWidth();
			int height = bitMap.getHeight();

			float scaleWidth = (float) 72 / width;
			float scaleHeight = (float) 72 / height;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			Bitmap resizeBmp = Bitmap.createBitmap(bitMap, 0, 0, width, height,
					matrix, true);
			// The source is recycled, so callers must use only the returned bitmap.
			bitMap.recycle();
			bitMap = null;
			return resizeBmp;
		}
		return bitMap;
	}

	/**
	 * Probes reachability with a TCP connect to the resolved host and port, with a 20 second
	 * timeout, and closes the socket at once. A null or empty server returns false without trying.
	 */
	private boolean isSocketConnected(String server) {
		boolean res = false;
		if(!Utils.isNullOrEmpty(server)) {
			Socket sock = null;
			try {
				sock = new Socket();
				IPAddressInfo ipInfo = ClientEngineBase.getUTUSeverIpInfo(server);
				SocketAddress socketAddress = new InetSocketAddress(ipInfo.HostName, ipInfo.Port);
				sock.connect(socketAddress, 20000);
				res = true;
			} catch (ConnectException e) {
				Log.e("isSocketConnected", e.getMessage());
				try {
					// A refused connection sleeps 15 seconds before returning false, so the
					// calling thread is held longer. Timeouts and other errors return false at
					// once.
					Thread.sleep(15000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			} catch (SocketTimeoutException e) {
				Log.e("isSocketConnected", e.getMessage());
			} catch (Exception e) {
				Log.e("isSocketConnected", e.getMessage());
			} finally {
				if (sock != null) {
					try {
						sock.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return res;
	}
}
