/*
 * Converts between a Calendar and a 15-character UTC timestamp of the form year, month, day, a
 * dash, then hour, minute and second. time_to_utcString moves the instant into a GMT calendar
 * before reading its fields, and utcString_to_time reads the same fixed offsets back, so
 * milliseconds are lost in a round trip.
 */
package com.pridatia.TitaniumBackup.tools;

import java.util.Calendar;
import java.util.SimpleTimeZone;

public final class Time {
	public static final long MILLISECONDS_PER_DAY = 86400000;
	/**
	 * Four digits of year plus five two-digit fields and the dash give 15, the length asserted
	 * when parsing.
	 */
	public static final int UTC_STRING_LENGTH = 4 + 2 + 2 + 1 + 2 + 2 + 2;
	
	public static String time_to_utcString(Calendar localTime) {
		Calendar utcTime = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
		utcTime.setTimeInMillis(localTime.getTimeInMillis());
		
		// Calendar months start at 0, hence the added 1.
		String 	year  = Misc.int2string_fixedLength(utcTime.get(Calendar.YEAR), 4),
				month = Misc.int2string_fixedLength(utcTime.get(Calendar.MONTH) + 1, 2),
				day = Misc.int2string_fixedLength(utcTime.get(Calendar.DATE), 2),
				hour = Misc.int2string_fixedLength(utcTime.get(Calendar.HOUR_OF_DAY), 2),
				min = Misc.int2string_fixedLength(utcTime.get(Calendar.MINUTE), 2),
				sec = Misc.int2string_fixedLength(utcTime.get(Calendar.SECOND), 2);
		
		String result = year + month + day + "-" + hour + min + sec;
		return result;
	}
	
	/** Be very very very sure that the String argument you give is indeed returned by time_to_utcString()
	 * Otherwise, GIGO...
	 * */
	public static Calendar utcString_to_time(String utcString) {
		assert utcString.length() == 15;
		
		// Each field is a start offset and width; index 8 holds the dash and is skipped.
		final int y = 0, yl = 4, m = 4, ml = 2, d = 6, dl = 2, h = 9, hl = 2, mi = 11, mil = 2, s = 13, sl = 2;
		
		// The calendar starts at the current time. Milliseconds are cleared below, so they do not
		// keep the current value.
		Calendar utcTime = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
		utcTime.set(Calendar.YEAR, Integer.parseInt(utcString.substring(y, y + yl)));
		utcTime.set(Calendar.MONTH, Integer.parseInt(utcString.substring(m, m + ml)) - 1);
		utcTime.set(Calendar.DATE, Integer.parseInt(utcString.substring(d, d + dl)));
		utcTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(utcString.substring(h, h + hl)));
		utcTime.set(Calendar.MINUTE, Integer.parseInt(utcString.substring(mi, mi + mil)));
		utcTime.set(Calendar.SECOND, Integer.parseInt(utcString.substring(s, s + sl)));
		utcTime.set(Calendar.MILLISECOND, 0);
		
		// Returns the same instant in the default time zone.
		Calendar localTime = Calendar.getInstance();
		localTime.setTimeInMillis(utcTime.getTimeInMillis());
		
		return localTime;
	}
}
