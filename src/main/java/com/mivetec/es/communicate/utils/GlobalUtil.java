/*
 * Static entry points that set protocol-wide limits by forwarding to Header and ClientCnxn.
 */
package com.mivetec.es.communicate.utils;

import com.mivetec.es.communicate.core.ClientCnxn;
import com.mivetec.es.communicate.proto.Header;

public class GlobalUtil {

	/**
	 * 设置公共最大UserID的长度
	 * @param maxUserID
	 */
	public static void setMaxLengthOfUserID(byte maxUserID)
	{
		// Any exception from Header is printed and swallowed, so callers get no sign that the
		// limit was not applied.
		try {
			Header.SetMaxLengthOfUserID(maxUserID);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 设置超时时间,单位秒
	 * @param seconds
	 */
	public static void setTimeOutSecond(int seconds)
	{
		ClientCnxn.setTimeOutSecond(seconds);
	}
	
}
