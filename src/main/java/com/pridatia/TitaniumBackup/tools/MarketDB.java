/*
 * Reads, copies and rewrites the Market app's row for one package in its assets SQLite table,
 * running each query as root through MyDataViewer.execSQL. ASSETS_DB() finds and caches the
 * database path, and detectColumns() caches the table's column names. readRecord returns a row as
 * a column-to-value map, which writeRecord_and_killMarket can insert again. Each write method
 * kills the Market process before running its SQL, and calculateMarketSignature supplies the
 * signature for rows built by getSQL_createRecordFor.
 */
package com.pridatia.TitaniumBackup.tools;

import android.content.pm.PackageManager;
import android.util.Log;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.MyDataViewer;
import com.pridatia.TitaniumBackup.backupRestore.LowLevel;
import com.pridatia.TitaniumBackup.data.ApkPathInfo;
import com.pridatia.TitaniumBackup.data.MyAppInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class MarketDB {
	public static final String ASSETS_DB_FILENAME_V1 = "assets.db";
	public static final String ASSETS_DB_FILENAME_V2 = "assets14.db";
	
	private static final String MARKET_PACKAGE_NAME = "com.android.vending";   // package name for the Market app
	public static final String ASSETS_DB_DIR_STANDARD = SystemInfo.getDataDir() + MARKET_PACKAGE_NAME + "/databases/";
	public static final String ASSETS_DB_DIR_SAMSUNG = SystemInfo.getSamsungDatabaseDir() + MARKET_PACKAGE_NAME + "/";
	private static String ASSETS_DB_CACHE = null;
	
	/**
	 * Tries assets14.db before assets.db, so the newer file wins if both exist. Only a found path
	 * is cached; while none exists, each call repeats the root checks and returns null.
	 */
	public static String ASSETS_DB() {
		if (ASSETS_DB_CACHE == null)
			for (String ASSETS_DB_FILENAME : new String[]{ ASSETS_DB_FILENAME_V2, ASSETS_DB_FILENAME_V1 }) {
				// The Samsung directory is searched only when the device flag is set and that
				// directory exists; otherwise the standard data directory is used.
				boolean isSamsungDir;
				if (MainActivity.HAS_SAMSUNG_DBDATA) {
					File containerDir = new File(ASSETS_DB_DIR_SAMSUNG);
					isSamsungDir = containerDir.exists();
				} else {
					isSamsungDir = false;
				}
				
				String thePath;
				if (isSamsungDir)
					thePath = ASSETS_DB_DIR_SAMSUNG + ASSETS_DB_FILENAME;
				else
					thePath = ASSETS_DB_DIR_STANDARD + ASSETS_DB_FILENAME;
				
				if (Misc.existsForRoot(thePath)) {
					ASSETS_DB_CACHE = thePath;
					break;
				}
			}
		
		return ASSETS_DB_CACHE;
	}
	
	private static final String ASSETS_TABLE = "assets10";
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_PACKAGE_NAME = "package_name";
	private static final String COLUMN_STATE = "state";
	
	private static final String VALUE_INSTALLED = "INSTALLED";
	
	private static ArrayList<String> detectedColumns = null;
	private static ArrayList<String> detectColumns() {
		if (detectedColumns == null) {
			final ArrayList<String> columns = new ArrayList<String>();
			try {
				RootInvoker rootInvoker = MyDataViewer.execSQL(ASSETS_DB(), "pragma table_info ( " + ASSETS_TABLE + " );");
				
				BufferedReader stdout = rootInvoker.getStdout();
				while (true) {
					String theLine = stdout.readLine();
					if (theLine == null)
						break;
					
					String columnName = Misc.split(theLine, '|').get(1);
					if (!columnName.equals(COLUMN_ID))
						columns.add(columnName);
				}
				rootInvoker.waitFor();
			} catch (IOException e) {
				e.printStackTrace();
				return new ArrayList<String>();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return new ArrayList<String>();
			}
			
			detectedColumns = columns;
		}
		return detectedColumns;
	}
	
	/**
	 * Selects the columns, in list order, from the package's INSTALLED row, then pairs the i-th
	 * '|' field of the first output line with the i-th column: for [a,b] and "x|y" the map is
	 * {a=x, b=y}. Returns null when no row matches, when the field count differs, or on an error.
	 */
	private static Map<String, String> readRecord_internal(ArrayList<String> columns, String packageName) {
		final Map<String, String> record = new HashMap<String, String>();
		try {
			StringBuilder allCols = new StringBuilder();
			for (String columnName : columns)
				allCols.append(",").append(columnName);
			
			// substring(1) drops the leading comma, which needs a non-empty list; readRecord
			// ensures that.
			RootInvoker rootInvoker = MyDataViewer.execSQL(ASSETS_DB(), "SELECT " + allCols.substring(1) + " FROM " + ASSETS_TABLE + " WHERE " + COLUMN_PACKAGE_NAME + " = " + sqlString(packageName) + " AND " + COLUMN_STATE + " = \"" + VALUE_INSTALLED + "\";");
			
			BufferedReader stdout = rootInvoker.getStdout();
			String theLine = stdout.readLine();
			rootInvoker.waitFor();
			
			if (theLine == null)
				return null;
			
			ArrayList<String> values = Misc.split(theLine, '|');
			if (values.size() != columns.size()) {
				Log.w(MarketDB.class.toString(), "Got wrong number of columns in data line: got " + values.size() + ", expected " + columns.size());
				for (String col : columns)
					Log.w(MarketDB.class.toString(), "- column name: " + col);
				Log.w(MarketDB.class.toString(), "- data line: \"" + theLine + "\"");
				return null;
			}
			for (int i = 0; i < columns.size(); ++i)
				record.put(columns.get(i), values.get(i));
			return record;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static Map<String, String> readRecord(String packageName) {
		final ArrayList<String> columns = detectColumns();
		
		Map<String, String> result;
		if (columns.isEmpty())
			result = null;
		else
			result = readRecord_internal(columns, packageName);
		
		return result;
	}
	
	public static void killMarket() throws IOException, InterruptedException {
		// Kills all processes named com.android.vending as root and waits for the command to end.
		RootInvoker rootInvoker = new RootInvoker(MainActivity.BUSYBOX_EXECUTABLE + " killall com.android.vending");
		rootInvoker.waitFor();
	}
	
	/**
	 * Builds an INSERT for a new INSTALLED row from the installed APK: is_forward_locked comes
	 * from isPrivate, size from a root stat, version_code from the package info, signature from
	 * calculateMarketSignature, and server_string_id is "0". Returns null when no APK path is
	 * found.
	 */
	public static String getSQL_createRecordFor(MyAppInfo pkg, PackageManager pm) {
		// versionCode is read below, so the package info must be loaded first.
		if (pkg.pkgInfo == null)
			pkg.loadPackageInfo(pm);
		
		final ApkPathInfo apkPathInfo = pkg.getApkPath_userOrSystem(LowLevel.Digest.MD5);
		String theSQL;
		if (apkPathInfo == null)
			theSQL = null;
		else {
			Long size = Misc.getSizeForRoot_Bytes(apkPathInfo.apk.getAbsolutePath());
			String calc_signature = calculateMarketSignature(apkPathInfo.apk);
			
			StringBuilder theValues = new StringBuilder();
			theValues.append(sqlString(pkg.packageName));
			theValues.append(',').append('"').append(VALUE_INSTALLED).append("\"");
			theValues.append(",\"").append(apkPathInfo.isPrivate ? "true" : "false").append("\"");
			theValues.append(",\"").append( size ).append("\"");
			theValues.append(",\"").append( pkg.pkgInfo.versionCode ).append("\"");
			theValues.append(",\"").append( calc_signature ).append("\"");
			theValues.append(",\"").append( "0" ).append("\"");
			theSQL = "INSERT INTO " + ASSETS_TABLE + " (" + COLUMN_PACKAGE_NAME + ", " + COLUMN_STATE + ", is_forward_locked, size, version_code, signature, server_string_id) VALUES (" + theValues.toString() + ")";
		}
		return theSQL;
	}
	public static String getSQL_deleteRecordFor(String packageName) {
		return "DELETE FROM " + ASSETS_TABLE + " WHERE " + COLUMN_PACKAGE_NAME + " = " + sqlString(packageName) + ";";
	}
	
	/**
	 * Quotes the value and doubles any inner quotes, so ab"c becomes "ab""c"; a null value becomes
	 * "null" through String.valueOf.
	 */
	private static String sqlString(String value) {
		return "\"" + String.valueOf(value).replace("\"", "\"\"") + "\"";
	}
	
	/**
	 * Keys that are not columns of the local table are logged and dropped. If any key matches, the
	 * Market is killed, the package's rows are deleted, and then the new row is inserted, so the
	 * insert replaces the package's rows rather than adding to them. If none match, nothing runs.
	 */
	public static void writeRecord_and_killMarket(String packageName, Map<String, String> record) {
		final ArrayList<String> allowedTargetColumns = detectColumns();
		
		StringBuilder cols = new StringBuilder();
		StringBuilder values = new StringBuilder();
		int nbrMatchingCols = 0;
		for (String col : record.keySet()) {
			// Only copy columns that we also have in our local Market DB
			if (allowedTargetColumns.contains(col)) {
				cols.append(",").append(col);
				values.append(",").append(sqlString(record.get(col)));
				++nbrMatchingCols;
			} else {
				Log.w(MarketDB.class.toString(), "Not restoring Market DB column: " + col);
			}
		}
		
		if (nbrMatchingCols == 0)
			Log.e(MarketDB.class.getName(), "Found no column that match => Will not restore market link");
		else {
			String SQL2 = "INSERT INTO " + ASSETS_TABLE + " (" + cols.substring(1) + ") VALUES (" + values.substring(1) + ");";
			try {
				killMarket();
				RootInvoker rootInvoker = MyDataViewer.execSQL(ASSETS_DB(), getSQL_deleteRecordFor(packageName));
				rootInvoker.waitFor();
				MyDataViewer.execSQL(ASSETS_DB(), SQL2).waitFor();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The Market is killed only when the SQL is non-null, and existing rows are not deleted first.
	 */
	public static void createRecord_and_killMarket(MyAppInfo pkg, PackageManager pm) {
		try {
			String theSQL = getSQL_createRecordFor(pkg, pm);
			if (theSQL != null) {
				killMarket();
				RootInvoker rootInvoker = MyDataViewer.execSQL(ASSETS_DB(), theSQL);
				rootInvoker.waitFor();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	public static void deleteRecord_and_killMarket(String packageName) {
		try {
			killMarket();
			RootInvoker rootInvoker = MyDataViewer.execSQL(ASSETS_DB(), getSQL_deleteRecordFor(packageName));
			rootInvoker.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps the low 6 bits: 0–25 to 'A'–'Z', 26–51 to 'a'–'z', 52–61 to '0'–'9', 62 to '-' and 63
	 * to '_'; for example, 27 gives 'b'.
	 */
	private static char encode64(int value) {
		value &= 63;
		
		if (value == 63)      return '_';
		else if (value == 62) return '-';
		else if (value >= 52) return (char)(value + '0' - 52);
		else if (value >= 26) return (char)(value + 'a' - 26);
		else                  return (char)(value + 'A');
	}
	/**
	 * Packs three bytes, high byte first, into 24 bits, masking with 0xff to stop sign extension,
	 * and appends one character per 6-bit group; bytes 0,0,1 give "AAAB".
	 */
	private static void uuencode(StringBuilder s, byte b1, byte b2, byte b3) {
		int value = ((b1 & 0xff) << 16) + ((b2 & 0xff) << 8) + (b3 & 0xff);
		
		s.append(encode64(value >> 18));
		s.append(encode64(value >> 12));
		s.append(encode64(value >> 6));
		s.append(encode64(value));
	}
	/**
	 * Expects lowercase hex digits. For 'a','f', 10 is shifted to 160 (byte -96), and adding 15
	 * makes -81, which is 0xAF.
	 */
	public static byte hex_to_byte(char c1, char c2) {
		byte b;
		if (c1 <= '9' && c1 >= '0')
			b = (byte) (c1-'0');
		else
			b = (byte) (c1+10-'a');
		
		b <<= 4;
		
		if (c2 <= '9' && c2 >= '0')
			b += c2-'0';
		else
			b += c2+10-'a';
		
		return b;
	}
	/**
	 * Returns the encoded SHA-1 of the APK, then "#", then its size in bytes. Returns null if
	 * either the size or the checksum is unavailable.
	 */
	public static String calculateMarketSignature(File apk) {
		Long theSize = Misc.getSizeForRoot_Bytes(apk.getAbsolutePath());
		String result;
		if (theSize == null) {
			result = null;
		} else {
			String apk_sha1sum = LowLevel.get_checksum(apk, LowLevel.Digest.SHA1);
			if (apk_sha1sum == null)
				result = null;
			else {
				// 40 hex digits give 20 bytes. The 21st byte, left zero, lets them split into
				// seven 3-byte groups of four characters each.
				byte[] apk_sha1sum_binary = new byte[21];
				int i;
				for (i = 0; i*2 < apk_sha1sum.length(); ++i)
					apk_sha1sum_binary[i] = hex_to_byte(apk_sha1sum.charAt(i*2), apk_sha1sum.charAt(i*2+1));
				
				StringBuilder encodedChecksum = new StringBuilder();
				for (i = 0; i < apk_sha1sum_binary.length; i += 3)
					uuencode(encodedChecksum,
					         apk_sha1sum_binary[i],
					         apk_sha1sum_binary[i + 1],
					         apk_sha1sum_binary[i + 2]);
				
				// For a 40-digit checksum, the 28th character encodes only zero padding bits, so
				// it is 'A' and is dropped, leaving 27; a 12345-byte file yields the 27 characters
				// followed by "#12345".
				result = encodedChecksum.substring(0, encodedChecksum.length() - 1);
				result += "#" + theSize;
			}
		}
		return result;
	}
}
