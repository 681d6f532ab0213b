package com.galnovex.u8.ece.utu.base;

/**
 * 回调错误分类
 */
public enum CallbackErrorTypeEnum 
{
	/**
	 * Passed to IUTUCallback.onError together with a message.
	 */
	CustomError,				//自定义错误
	ConnectionInterrupted,	//连接中断
	Abort;						//终止
}
