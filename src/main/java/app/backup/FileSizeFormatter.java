/*
 * Formats byte counts as short sizes with at most three significant digits. configureUnits sets
 * the static base, limit and unit table that formatSize reads, so it must run before any
 * formatting.
 */
package app.backup;

public final class FileSizeFormatter {

	private static int base;
	private static int limit;
	private static String[] units;

	public static String formatSize(long bytes, boolean raw) {
		assert bytes >= 0L;
		// Working in hundredths keeps two decimals. With base 1000, 1536 bytes gives 153600, which
		// is divided once to 153 with unit kB and printed as "1.53 kB". After the loop val is 0 or
		// at least 100, so the substrings below always find three digits.
		long val = bytes * 100L;
		int unitIndex = 0;
		while (val >= (long) limit) {
			val = val / (long) base;
			unitIndex++;
		}
		String unit;
		if (unitIndex < units.length) {
			unit = units[unitIndex];
		} else {
			unit = "??";
		}
		String valStr = Long.toString(val);
		String valStrShort;
		if (val == 0L) {
			valStrShort = valStr.substring(0, 1);
		} else if (val < 1000L) {
			valStrShort = valStr.substring(0, 1) + "." + valStr.substring(1, 3);
		} else if (val < 10000L) {
			valStrShort = valStr.substring(0, 2) + "." + valStr.substring(2, 3);
		} else if (val < 100000L) {
			valStrShort = valStr.substring(0, 3);
		} else if (val < 102400L) {
			valStrShort = valStr.substring(0, 4);
		} else {
			throw new RuntimeException();
		}
		return valStrShort + (raw ? "" : " ") + unit;
	}

	public static void configureUnits(boolean decimal) {
		// A true flag selects base 1024 with binary unit names, and false selects base 1000 with
		// SI names. limit is 100 of the base, the point where the hundredths value has one digit
		// too many.
		base = decimal ? 1024 : 1000;
		limit = 100 * base;
		units = decimal ? (new String[] { "B", "KiB", "MiB", "GiB", "TiB",
				"PiB", "EiB", "ZiB", "YiB" }) : (new String[] { "B", "kB",
				"MB", "GB", "TB", "PB", "EB", "ZB", "YB" });
	}
	
}
