/*
 * Holds shared constants, here English weekday names indexed from Sunday.
 */
package com.galnovex.u8.ece.utu;

public class UTUConstants {

	/**
	 * 星期名称，下标同 Date.getDay()，星期日为 0
	 */
	public static final String[] WEEKDAYS = { "Sunday", "Monday", "Tuesday",
			"Wednesday", "Thursday", "Friday", "Saturday" };
}
