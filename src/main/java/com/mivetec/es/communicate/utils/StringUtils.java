/*
 * Blank checks where null, empty and all-whitespace strings, as judged by Character.isWhitespace,
 * count as blank.
 */
package com.mivetec.es.communicate.utils;

public class StringUtils {
	public static boolean isBlank(String str) {
		if (str == null) {
			return true;
		}
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isWhitespace(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}
}
