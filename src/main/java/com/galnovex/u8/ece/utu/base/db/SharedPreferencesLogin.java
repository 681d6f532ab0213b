/*
 * Wraps one private SharedPreferences file named by the caller with typed getters and setters;
 * each setter writes through one shared Editor and commits at once, so the value is on disk when
 * the call returns. On top of these sit string arrays stored as one joined string and named
 * accessors for server, login, first-run and update settings, each with its own key and default.
 */
package com.galnovex.u8.ece.utu.base.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.galnovex.u8.ece.utu.common.Utils;

public class SharedPreferencesLogin {

	/**
	 * Created once in the constructor and reused by every setter.
	 */
	private SharedPreferences.Editor editor;
	private SharedPreferences sp;
	
	public SharedPreferencesLogin(Context context, String fileName) {
		sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		editor = sp.edit();
	}

	public void setString(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}

	public String getString(String key, String defValue) {
		return sp.getString(key, defValue);
	}

	public void setBoolean(String key, boolean value) {
		editor.putBoolean(key, value);
		editor.commit();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return sp.getBoolean(key, defValue);
	}

	public void setLong(String key, long value) {
		editor.putLong(key, value);
		editor.commit();
	}

	/**
	 * Returns a boxed Long that is never null, since the primitive default is used when the key is
	 * missing.
	 */
	public Long getLong(String key, long defValue) {
		return sp.getLong(key, defValue);
	}

	public void setInt(String key, int value) {
		editor.putInt(key, value);
		editor.commit();
	}

	public int getInt(String key, int defValue) {
		return sp.getInt(key, defValue);
	}
	/**
	 * Single-character separator joining array elements; setStringArray relies on it being one
	 * char when it trims the trailing one.
	 */
	static final String regularEx = "↓" ;
	static final String KEY = "###";

	public void setStringArray(String key, String[] value) {
		StringBuilder sb = new StringBuilder();

		if (value != null) {			
			//判断是否为空数组
			int size = value.length;
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					// Null and empty elements are skipped and so do not survive a round trip:
					// {"a", "", "b"} is stored as a↓b and read back as {"a", "b"}.
					if (value[i] != null && value[i].length() > 0) {
						sb.append(value[i]).append(regularEx);
					}
				}

				int len = sb.length();
				if (len > 0) {
					// Removes the separator left after the last element.
					sb.deleteCharAt(len - 1);
				}
			}
		}
		// A null or empty array stores an empty string.
		setString(key, sb.toString());

	}

	public String[] getStringArray(String key) {
		String result = getString(key, "");
		if (result.length() > 0) {
			// split treats the separator as a regular expression, and an element that itself
			// contains the separator comes back split in two.
			return result.split(regularEx);
		} else {
			// An empty stored string maps to an empty array rather than to one empty element.
			return new String[0];
		}
	}

	/**
	 * 关于版本的设置
	 * 
	 * @param code
	 */
	public void setVersionCode(int code) {
		setInt("versionCode", code);
	}

	public int getVersionCode() {
		return getInt("versionCode", 0);
	}
	
	/**
	 * 服务器id
	 */
	public void setServerId(long code){
		setLong("serverId", code);
	}
	
	public Long getServerId() {
		return getLong("serverId",0);
	}

	/**
	 * 服务器
	 * 
	 * @param server
	 */
	public void setServer(String server) {
		setString("server", server);
	}

	public String getServer() {
		return getString("server", "");
	}

	/**
	 * 服务器用于登陆的用户id
	 * 
	 * @param user
	 */
	public void setUserId(String user) {
		setString("userId", user);
	}

	public String getUserId() {
		return getString("userId", "");
	}
	
	/**
	 * 当前登录的用户id
	 * @param user
	 */
	public void setRealUserId(String user) {
		setString("realUserId", user);
	}

	public String getRealUserId() {
		// Falls back to the stored login user id when no current user id has been saved.
		return getString("realUserId", getUserId());
	}

	/**
	 * 用户昵称
	 * 
	 * @param userName
	 */
	public void setUserName(String userName) {
		setString("userName", userName);
	}

	public String getUserName() {
		return getString("userName", "");
	}

	/**
	 * 密码
	 * 
	 * @param password
	 */
	public void setPassword(String password) {
		setString("password", password);
	}

	public String getPassword() {
		return getString("password", "");
	}

	/**
	 * 第一次打开
	 * 
	 * @param isFirst
	 */
	public void setIsFirst(boolean isFirst) {
		setBoolean("isFirst", isFirst);
	}

	public boolean getIsFirst() {
		// Defaults to true, so a fresh install counts as the first open.
		return getBoolean("isFirst", true);
	}

	/**
	 * 设置下次启动不用输入密码
	 * 
	 * @param isStart
	 */
	public void setIsStart(boolean isStart) {
		setBoolean("isStart", isStart);
		// Turning auto start off also clears the saved password.
		if (!isStart) {
			setPassword("");
		}
	}

	public boolean getIsStart() {
		return getBoolean("isStart", false);
	}
	
	/**
	 * 最新客户端的版本编号
	 * 
	 * @return
	 */
	public int getUpdateVersionCode() {
		return getInt("UpdateVersionCode", 0);
	}
	
	/**
	 * 保存最新版本的编号
	 * 
	 * @param code
	 */
	public void setUpdateVersionCode(int code) {
		setInt("UpdateVersionCode", code);
	}
	
	/**
	 * 最新客户端的版本号
	 * 
	 * @param versionStr
	 */
	public void setUpdateVersion(String versionStr) {
		setString("UpdateVersion", versionStr);
	}
	
	public String getUpdateVersion() {
		return getString("UpdateVersion", "");
	}
	
	/**
	 * 请求版本接口的请求时间
	 * @param time
	 */
	public void setVersionRequestDate(long time) {
		setLong("VersionRequestDate", time);
	}
	
	public long getVersionRequestDate() {
		return getLong("VersionRequestDate", 0);
	}
	
	
	/**
	 * 设置最新客户端地址
	 * @param url
	 */
	public void setUpdateURL(String url){
		// Null or empty urls are ignored, leaving any earlier value stored.
		if (!com.galnovex.u8.ece.utu.common.Utils.isNullOrEmpty(url)) {
			setString("updateUrl", url);
		}
	}

	public String getUpdateURL(){
		return getString("updateUrl","");
	}

	/**
	 *设置升级提示信息
	 * @param updateInfo
	 */
	public void setUpdateInfo(String updateInfo){
		// Same rule as setUpdateURL: empty text keeps the previous message.
		if (!com.galnovex.u8.ece.utu.common.Utils.isNullOrEmpty(updateInfo)) {
			setString("UpdateInfo", updateInfo);
		}
	}

	public String getUpdateInfo(){
		return getString("UpdateInfo", "");
	}
}
