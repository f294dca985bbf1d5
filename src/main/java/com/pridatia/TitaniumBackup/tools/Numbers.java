/*
 * Formats a byte count as a short readable string with at most three significant digits and a
 * decimal unit from B up to TB.
 */
package com.pridatia.TitaniumBackup.tools;

public final class Numbers {
	private static final int FIXED_POINT_FACTOR = 100;
	private static final int VALUE_1000 = 1000 * FIXED_POINT_FACTOR;
	public static String getUserFriendlySize(long number, boolean shorten) {
		// express the size in Bytes, kB, MB, GB or TB
		assert(number >= 0);
		
		// Scaling by 100 keeps two extra digits through the divisions: 1500 bytes becomes 150000,
		// is divided once to 150 with power 1, and prints as "1.50 kB"; 999 bytes stays 99900 and
		// prints as "999 B".
		number *= FIXED_POINT_FACTOR;
		int powersOf1000 = 0;
		while (number >= VALUE_1000) {
			number /= 1000;
			powersOf1000++;
		}
		// number is now [0 ; 1000[ * FIXED_POINT_FACTOR
		
		String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
		String unit = "??";
		if ( (powersOf1000>=0) && (powersOf1000<=4) ) { unit = units[powersOf1000]; }
		
		String nbr_string = "??";
		String numberString = Long.toString(number);
		if (number == 0)          { nbr_string = numberString.substring(0, 1); }
		else if (number < 1000)   { nbr_string = numberString.substring(0, 1) + "." + numberString.substring(1, 3); }
		else if (number < 10000)  { nbr_string = numberString.substring(0, 2) + "." + numberString.substring(2, 3); }
		else if (number < 100000) { nbr_string = numberString.substring(0, 3); }
		else { throw new RuntimeException(); }
		
		// shorten drops the space between number and unit.
		return nbr_string + (shorten?"":" ") + unit;
	}
}
