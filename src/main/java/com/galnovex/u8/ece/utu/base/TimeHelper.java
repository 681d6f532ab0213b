/*
 * Keeps an estimate of server time in static fields, started on the first getServerTime or
 * getTimeFromServer call. That first call seeds _serverTime from the local clock and starts a
 * Timer that runs MyTask every 2000 ms after a 1000 ms delay. Each MyTask run adds 1000 ms to
 * _serverTime. The get* helpers turn millisecond gaps into whole units.
 */
package com.galnovex.u8.ece.utu.base;

import java.util.Date;
import java.util.Timer;

public class TimeHelper {
	private static boolean _isUpdateTimeFromServer = false;
	private static Timer _serverTimeTimer;
	private static Date _serverTime;
	private static Date _localTime;
	private static Date _lastUpdateTime;
	static Object updateLock = new Object();

	// 禁止实例化
	private TimeHelper() {
	}

	// 更新服务器时间
	public static void updateServerTime() {
		Date endTime = new Date();
		long ts = _localTime == null ? 0 : endTime.getTime() - _localTime.getTime();
		// getSecond truncates, so a gap of 2999 ms gives 2 and does not trigger; only a gap of
		// 3000 ms or more does.
		if (_localTime == null || getSecond(ts) > 2) {// 客户端时间与服务器时间出现误差，超过2s则进行重新查询时间
			getTimeFromServer();
		}
		_localTime = new Date();
		// _serverTime is already set here, because MyTask is only scheduled after
		// getTimeFromServer has seeded it.
		_serverTime = new Date(_serverTime.getTime() + 1000l);
	}

	// 获取服务器时间
	public static Date getServerTime() {
		Date serverTime = null;
		Date endTime = new Date();
		long ts = _lastUpdateTime == null ? 0 : endTime.getTime() - _lastUpdateTime.getTime();
		// Elapsed minutes are truncated, so a refresh happens only after at least 16 full minutes,
		// for example 960000 ms.
		if (_lastUpdateTime == null || getMinute(ts) > 15) // 如果查询时间超过15分钟重新从服务器获取时间
			getTimeFromServer();
		serverTime = _serverTime;
		return serverTime;
	}

	// 从服务器获取时间
	public static void getTimeFromServer() {
		// Only the first call creates the timer; later calls just update _lastUpdateTime, which
		// restarts the 15-minute window in getServerTime.
		if (_serverTimeTimer == null) {
			_serverTimeTimer = new java.util.Timer();
			_serverTime = new Date();
			_serverTimeTimer.schedule(new MyTask(), 1000, 2000L);
		}
		if (_isUpdateTimeFromServer == false)
			_isUpdateTimeFromServer = true;
		_lastUpdateTime = new Date();
	}

	public static int getSecond(long ts) {
		if (ts < 1000) {// 小于1秒
			return 0;
		} else {
			// Integer division drops the remainder: 5999 ms gives 5.
			return Integer.parseInt(String.valueOf(ts / 1000));
		}
	}

	public static int getMinute(long ts) {
		if (ts < 1000 * 60) {// 小于1分钟
			return 0;
		} else {
			return Integer.parseInt(String.valueOf(ts / (1000 * 60)));
		}
	}

	public static int getHour(long ts) {
		if (ts < 1000 * 60 * 60) {// 小于1小时
			return 0;
		} else {
			return Integer.parseInt(String.valueOf(ts / (1000 * 60 * 60)));
		}
	}

	public static int getDay(long ts) {
		if (ts < 1000 * 60 * 60 * 24) {// 小于1天
			return 0;
		} else {
			return Integer.parseInt(String.valueOf(ts / (1000 * 60 * 60 * 24)));
		}
	}
}
