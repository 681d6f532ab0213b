/*
 * Keeps process-wide state for the app and the link to the long-running utuservices background
 * service. On creation it installs the crash handler, starts the service if it is not already
 * running and binds to it. The ServiceConnection stores the service instance, clears
 * isDisconnected and sends a local broadcast so other components know the core service is ready.
 * Many getters and setters forward to that service while it is bound and return fixed defaults
 * when it is not. It also caches version info, the MAC address and a lazily opened DBAdapter.
 * closeClient drops the chat map, location timestamp and database, then takes the client offline.
 */
package com.galnovex.u8.ece.utu.base;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.galnovex.u8.ece.utu.base.crash.CrashHandler;
import com.galnovex.u8.ece.utu.base.db.ContactsData;
import com.galnovex.u8.ece.utu.base.db.DBAdapter;
import com.galnovex.u8.ece.utu.base.db.UserConfigData;
import com.galnovex.u8.ece.utu.base.services.utuservices;
import com.galnovex.u8.ece.utu.base.utlis.UULocationManager;
import com.galnovex.u8.ece.utu.base.utlis.UUNetworkManager;
import com.galnovex.u8.ece.utu.common.Contracts.DeviceManager.DeviceInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.ChatInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.MobileLogContract;
import com.galnovex.u8.ece.utu.common.Log;
import com.galnovex.u8.ece.utu.common.Utils;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Level;

public class UTUAppBase extends Application {
	/** 应用内消息广播的权限(AndroidManifest.xml),收发 com.galnovex.u8.ece.utu.message 都要带上 */
	public static final String MESSAGE_PERMISSION = "com.galnovex.u8.ece.utu.permission.MESSAGE";
	private UULocationManager uuLocationManager;
	private String currentCulture;
	/**
	 * Replaced with a fresh empty map in onCreate and closeClient, so anyone still holding the old
	 * reference keeps the stale map.
	 */
	private HashMap<String, ChatInfoContract> chatInfomMap;
	/**
	 * versionName and versionCode are filled on first lookup; null or 0 means not loaded yet.
	 */
	private String versionName;
	private int versionCode;
	private boolean isUserconfiNew = false;
	private final static String TAG = "UTUApplication";
	/**
	 * Epoch milliseconds of the last location request; 0 makes the next getLocation query.
	 * closeClient resets it to 0.
	 */
	private long lastLocationTime = 0;
	private DBAdapter dbAdapter;
	/**
	 * Set only in onServiceConnected and nulled on disconnect, so every forwarding method checks
	 * it for null first.
	 */
	private utuservices localUTUService;
	/**
	 * Set true on the first bind and never cleared afterwards, so startBindService binds at most
	 * once per process.
	 */
	private boolean hasBeenBinded;// 服务是否绑定
	private boolean isStartBySelf;
	/**
	 * Starts true and turns false only once the binder arrives; getClient polls it while waiting.
	 */
	private boolean isDisconnected = true;

	// 本机mac地址
	private String macAddress;

	@Override
	public void onCreate() {

		super.onCreate();
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		uuLocationManager = new UULocationManager(getApplicationContext());
		hasBeenBinded = false;
		// Starting the service as well as binding keeps it running after unbinding, until
		// stopService is called in onTerminate.
		if (!isServiceStarted("com.galnovex.u8.ece.utu.base.services.utuservices")) {
			Intent service = new Intent(this, utuservices.class);
			startService(service);
		}

		startBindService();

		setChatInfomMap(new HashMap<String, ChatInfoContract>());

		isStartBySelf = true;
		Log.d(TAG, "onCreate...");
	}

	// 程序终止时的动作
	@Override
	public void onTerminate() {
		// exit also calls this directly after closeClient.
		Log.d(TAG, "onTerminate...");
		Intent service = new Intent(this, utuservices.class);

		// Unbinds only while connected, then stops the started service.
		if (!isDisconnected) {
			unbindService(utuConn);
		}
		stopService(service);
		super.onTerminate();
	}

	public boolean isServiceStarted(String className) {
		boolean result = false;
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 100 running services are checked; the class name is matched ignoring
		// case. If the service is not among them, the result is false.
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(100);
		for (ActivityManager.RunningServiceInfo info : serviceList) {
			if (info.service.getClassName().equalsIgnoreCase(className)) {
				result = true;
				break;
			}
		}
		return result;
	}

	private void startBindService() {
		if (!hasBeenBinded) {
			hasBeenBinded = true;
			// BIND_AUTO_CREATE creates the service if needed. BIND_WAIVE_PRIORITY and
			// BIND_NOT_FOREGROUND keep this binding from raising the service process's priority.
			bindService(new Intent(getApplicationContext(), utuservices.class),
					utuConn, Context.BIND_WAIVE_PRIORITY
					| Context.BIND_NOT_FOREGROUND | Context.BIND_AUTO_CREATE);
		}
	}

	public void getLocation() {
		// 86400000 ms is 24 hours. With lastLocationTime 0 the first call always queries; a second
		// call an hour later skips the query.
		if (new Date().getTime() - lastLocationTime > 86400000) {
			uuLocationManager.getLocation();
			lastLocationTime = new Date().getTime();
		}
		startBindService();
	}

	private ServiceConnection utuConn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			localUTUService = ((utuservices.UTUServiceBinder) binder)
					.getUTUService();
			isDisconnected = false;
			LocalBroadcastManager localBroad = LocalBroadcastManager
					.getInstance(getApplicationContext());
			localBroad
					.sendBroadcast(new Intent(
							"com.galnovex.u8.ece.utu.base.CoreService_Connected"));
			Log.d(TAG, "onServiceConnected...");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			isDisconnected = true;
			localUTUService = null;
			Log.d(TAG, "onServiceDisconnected...");
		}

	};

	public UTUClient getClient() {
		startBindService();
		// Blocks the calling thread for up to 10 × 500 ms = 5 s until onServiceConnected clears
		// isDisconnected. If no binder has arrived by then, the method returns null.
		for (int i = 0; isDisconnected && i < 10; i++) {
			try {
				Thread.currentThread();
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return localUTUService != null ? localUTUService.getClient() : null;
	}

	public void closeClient() {
		Log.d(TAG, "closeClient...");
		try {
			// clear cache
			lastLocationTime = 0;
			setChatInfomMap(new HashMap<String, ChatInfoContract>());
			new MessageProcessHelper().clearRequestList();
			// The cached state is dropped first, so it is cleared even if the client calls below
			// throw.
			closeDatabase();
			if (localUTUService != null && localUTUService.getClient() != null) {
				// The logout log is sent only while the client is still connected, before
				// LoginOffline and close shut it down.
				if (localUTUService.getClient().getConnected()) {
					sendMoblieLog("logout");
				}
				localUTUService.getClient().LoginOffline(new UserConfig());
				localUTUService.getClient().close();
			}
			if (localUTUService != null) {
				localUTUService.resetClient();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The caller must already have checked that localUTUService and its client are non-null.
	 */
	private void sendMoblieLog(String actionType) {
		MobileLogContract log = new MobileLogContract();
		log.UserId = localUTUService.getClient().getCurrentUserID();
		log.MacAddress = macAddress;
		log.ActionType = actionType;
		localUTUService.getClient().getUserManager().sendLogInfo(log);
	}

	public boolean getIsStartedBySelf() {
		return isStartBySelf;
	}

	public void setIsStartedBySelf(boolean isSelf) {
		isStartBySelf = isSelf;
	}

	public boolean getIsMainActivityDestroyed() {
		// Reports destroyed while the service is not bound.
		return localUTUService != null ? localUTUService
				.getIsMainActivityDestroyed() : true;
	}

	public void setIsMainActivityDestroyed(boolean value) {
		if (localUTUService != null) {
			localUTUService.setIsMainActivityDestroyed(value);
		}
	}

	public void setIsOut(boolean value) {
		if (localUTUService != null) {
			localUTUService.setIsOut(value);
		}
	}

	public boolean getIsOut() {
		return localUTUService != null ? localUTUService.getIsOut() : false;
	}

	public boolean isUserConfigNew() {
		return isUserconfiNew;
	}

	public void setIsUserConfigNew(boolean value) {
		this.isUserconfiNew = value;
	}

	public UserConfig getUserConfig() {
		UserConfig config = null;
		if (localUTUService != null) {
			config = localUTUService.getUserConfig();
		}
		// Fallback order is the service's config, then the stored config when the service reports
		// running, else a blank UserConfig. getIsRunning is false whenever localUTUService is
		// null, so an unbound app always gets the blank one.
		if (config == null) {
			if (getIsRunning()) {
				UserConfigData data = new UserConfigData(getApplicationContext());
				config = data.getUserConfig();
			} else {
				config = new UserConfig();
			}
		}
		return config;
	}

	public void setUserConfig(UserConfig config) {
		if (localUTUService != null) {
			localUTUService.setUserConfig(config);
		}
	}

	public boolean getIsLogining() {
		return localUTUService != null ? localUTUService.getIsLogining()
				: false;
	}

	public void setIsInited(boolean value) {
		if (localUTUService != null) {
			localUTUService.setIsInited(value);
		}
	}

	public boolean getIsInited() {
		return localUTUService != null ? localUTUService.getIsInited() : false;
	}

	public void setIsLogining(boolean value) {
		if (localUTUService != null) {
			localUTUService.setIsLogining(value);
		}
	}

	public void setCurrentCulture(String currentCulture) {

	}

	public String getCurrentCulture() {
		// Null or empty becomes "zh-cn", which is stored so later calls return it directly.
		if (currentCulture == null || currentCulture.length() <= 0) {
			currentCulture = "zh-cn";
		}
		return currentCulture;
	}

	/**
	 * 获取当前客户端版本信息
	 */
	public String getAppVersion() {
		// A non-empty cached value skips the PackageManager lookup. If the package is not found,
		// "1.0" is cached instead.
		if (!Utils.isNullOrEmpty(versionName)) {
			return versionName;
		}
		PackageManager packageManager = this.getPackageManager();
		PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(
					"com.galnovex.u8.ece.utu", 0);
			versionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionName = "1.0";
		}
		return versionName;
	}

	/**
	 * 获取当前客户端版本信息
	 */
	public int getAppVersionCode() {
		// 0 means not loaded yet. If the package is not found, 1 is cached.
		if (versionCode > 0) {
			return versionCode;
		}
		PackageManager packageManager = this.getPackageManager();
		PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(
					"com.galnovex.u8.ece.utu", 0);
			versionCode = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionCode = 1;
		}
		return versionCode;
	}

	/**
	 * 检测当前网络是否可用
	 */
	public boolean checkNetWork() {
		return UUNetworkManager.checkNetWork(this.getApplicationContext());
	}

	public boolean isNetworkAvailable() {
		return UUNetworkManager.isNetworkAvailable(this.getApplicationContext());
	}

	public DeviceInfoContract getDeviceInfo() {
		DeviceInfoContract deviceInfo = UUNetworkManager
				.getDeviceInfo(getApplicationContext());
		// macAddress changes only on a non-null result, so a failed lookup keeps the previous
		// value.
		if (deviceInfo != null) {
			macAddress = deviceInfo.MacAddress;
		}
		return deviceInfo;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public String getNetworType() {
		return UUNetworkManager.getNetWorkType(this.getApplicationContext());
	}

	public void exit() {
		// closeClient runs first because it needs the bound service to send the logout log;
		// onTerminate then unbinds and stops it.
		closeClient();
		onTerminate();
	}

	public void setIsRunning(boolean value) {
		if (localUTUService != null) {
			localUTUService.setIsRunning(value);
		}
	}

	public boolean getIsRunning() {
		return localUTUService != null ? localUTUService.getIsRunning() : false;
	}

	public void setUserPhoto(int code, String photo) {
		if (localUTUService != null) {
			localUTUService.setPhoto(code, photo);
		}
	}

	public void getUserInfo(String userId) {
		UTUClient client = getClient();
		if (client != null) {
			client.getUserManager().updateUserInfo(userId);
		}
	}

	public void comparePrivateGroupVersion() {
		// The local version is read and ContactsData closed before getClient, which may block for
		// up to 5 s.
		ContactsData data = new ContactsData(this);
		int version = data.getPrivateGroupVersion();
		data.close();
		UTUClient client = getClient();
		if (client != null) {
			client.getUserManager().comparePriavteGroupVersion(version);
		}
	}

	public boolean getHasNewVersion() {
		return localUTUService != null ? localUTUService.getHasNewVersion()
				: false;
	}

	public void setHasNewVersion(boolean hasNewVersion) {
		if (localUTUService != null) {
			localUTUService.setHasNewVersion(hasNewVersion);
		}
	}

	public HashMap<String, ChatInfoContract> getChatInfomMap() {
		return chatInfomMap;
	}

	public DBAdapter getAdapter() {
		// Created on first use and reopened if closed. closeDatabase nulls it, so the next call
		// builds a new adapter.
		if (dbAdapter == null) {
			dbAdapter = new DBAdapter(getApplicationContext());
		} else if (!dbAdapter.isOpen()) {
			dbAdapter.open();
		}
		return dbAdapter;
	}

	public void closeDatabase() {
		if (dbAdapter != null) {
			dbAdapter.closeDataBase();
			dbAdapter = null;
		}
	}

	public void setChatInfomMap(HashMap<String, ChatInfoContract> chatInfomMap) {
		this.chatInfomMap = chatInfomMap;
	}

	private void configLog() {
		final LogConfigurator logConfigurator = new LogConfigurator();
		logConfigurator.setFileName(Environment.getExternalStorageDirectory()
				+ File.separator + "EsPlus.log");
		logConfigurator.setRootLevel(Level.DEBUG);
		logConfigurator.setLevel("org.apache", Level.ERROR);
		logConfigurator.configure();
	}

}
