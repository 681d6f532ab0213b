/*
 * Timer job that moves the shared server clock in TimeHelper forward.
 */
package com.galnovex.u8.ece.utu.base;

import java.util.TimerTask;

class MyTask extends TimerTask {
	public void run() {
		TimeHelper.updateServerTime();// 定时时间定时更新服务器时间
	}
}
