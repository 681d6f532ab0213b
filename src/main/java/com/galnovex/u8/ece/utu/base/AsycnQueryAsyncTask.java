/*
 * Blocks a background thread and rechecks the parameter's IsValid with the elapsed milliseconds
 * every 200 ms. It ends when IsValid returns false or the thread is interrupted, as cancel(true)
 * does.
 */
package com.galnovex.u8.ece.utu.base;

import android.os.AsyncTask;

/**
 * 异步查询超时检查，超时时间单位为毫秒，从创建任务时开始计时
 */
class AsycnQueryAsyncTask extends AsyncTask<AsycnQueryTaskParam, Void, Void> {

	private static final long CHECK_INTERVAL = 200;

	private long startTime = System.currentTimeMillis();

	@Override
	protected Void doInBackground(AsycnQueryTaskParam... params) {
		if (params == null || params.length == 0 || params[0] == null) {
			return null;
		}
		AsycnQueryTaskParam param = params[0];
		while (param.IsValid(System.currentTimeMillis() - startTime)) {
			try {
				Thread.sleep(CHECK_INTERVAL);
			} catch (InterruptedException e) {
				break;
			}
		}
		return null;
	}
}
