/*
 * Parses a string to an int, returning 0 when StringUtils.isBlank rejects it or Integer.valueOf
 * cannot parse it.
 */
package com.mivetec.es.communicate.utils;

public class NumberUtils {
	public static int getInt(String str) {
		int num = 0;
		if (!StringUtils.isBlank(str)) {
			try {
				num = Integer.valueOf(str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return num;
	}
}
