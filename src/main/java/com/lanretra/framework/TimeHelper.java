/*
 * Converts between days, hours, minutes, seconds and milliseconds using the DateUtils constants,
 * and reads the default time zone id.
 */
package com.lanretra.framework;

import android.text.format.DateUtils;

import java.util.TimeZone;

public class TimeHelper {
	public static final long SECONDS_IN_MILLIS = DateUtils.SECOND_IN_MILLIS;
	public static final long MINUTES_IN_MILLIS = DateUtils.MINUTE_IN_MILLIS;
	public static final long HOURS_IN_MILLIS = DateUtils.HOUR_IN_MILLIS;
	public static final long DAYS_IN_MILLIS = DateUtils.DAY_IN_MILLIS;
	
	public static long daysFromMillis(long millis) {
		// Integer division truncates toward zero: 90,000,000 ms is 1 day, since a day is
		// 86,400,000 ms.
		return millis / DAYS_IN_MILLIS;
	}
	
	public static long daysToMillis(long d) {
		// The multiplication is not checked, so very large inputs wrap around in a long.
		return d * DAYS_IN_MILLIS;
	}
	
	public static String getDefaultTimeZone(){
		TimeZone tz = TimeZone.getDefault();
		// Returns an id such as "Europe/London" for the device's current default zone.
		return String.valueOf(tz.getID());
	}

	public static long hoursToMillis(long h) {
		return h * HOURS_IN_MILLIS;
	}
	
	public static long minutesFromMillis(long millis) {
		return millis / MINUTES_IN_MILLIS;
	}
	
	public static long minutesToMillis(long m) {
		return m * MINUTES_IN_MILLIS;
	}
	
	public static long secondsToMillis(long s) {
		return s * SECONDS_IN_MILLIS;
	}
}
