/*
 * Forwards debug and error messages to android.util.Log. When that class is unavailable or throws,
 * as on a plain JVM, the tag and message are printed to standard output or standard error instead.
 */
package com.galnovex.u8.ece.utu.common;

/**
 * 日志,允许消息为空
 */
public class Log {

	public static void d(String tag, String msg) {
		String text = getText(msg);
		try {
			android.util.Log.d(tag, text);
		} catch (RuntimeException e) {
			System.out.println(tag + ": " + text);
		} catch (LinkageError e) {
			System.out.println(tag + ": " + text);
		}
	}

	public static void e(String tag, String msg) {
		String text = getText(msg);
		try {
			android.util.Log.e(tag, text);
		} catch (RuntimeException e) {
			System.err.println(tag + ": " + text);
		} catch (LinkageError e) {
			System.err.println(tag + ": " + text);
		}
	}

	private static String getText(String msg) {
		return msg == null ? "null" : msg;
	}
}
