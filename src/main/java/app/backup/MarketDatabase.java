package app.backup;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The store app's on-device database of installed assets (its link to each app). Read and written
 * directly as root; the store is stopped before each change so it does not overwrite it.
 */
public final class MarketDatabase {
	private static final String TAG = MarketDatabase.class.getName();
	private static final String STORE = "com.android.vending";
	private static final String TABLE = "assets10";

	enum Column {
		COLUMN_PACKAGE_NAME("package_name"), COLUMN_AUTO_UPDATE("auto_update");
		final String name;
		Column(String name) { this.name = name; }
	}

	/** The values of the auto-update column: on (the store's default) and off. */
	static final class DbInfo {
		final String autoUpdateValue = MarketUpdates.AutoUpdateMode.ENABLED.name(), noAutoUpdateValue = MarketUpdates.AutoUpdateMode.DISABLED.name();
	}
	private static final DbInfo DB_INFO = new DbInfo();

	static DbInfo getDbInfo() { return DB_INFO; }

	static String getStorageName() { return TABLE; }

	static String getColumnName(Column column) { return column.name; }

	/** Adds the table's column names (with _id only if withId) as read by the sqlite binary. */
	static void readColumnNames(SortedSet<String> names, String dbPath, String table, boolean withId) throws IOException, InterruptedException {
		ShellCommand cmd = SqlExecutor.sqliteQuery(dbPath, "PRAGMA table_info(\"" + table.replace("\"", "\"\"") + "\");");
		BufferedReader reader = cmd.delegate.getReader();
		for (String line; (line = reader.readLine()) != null; ) {
			String name = ShellUtils.splitByChar(line, '|').get(1);
			if (withId || !name.equals("_id")) names.add(name);
		}
		cmd.delegate.waitFor();
	}

	static boolean hasAutoUpdateColumn() {
		SortedSet<String> names = new TreeSet<String>();
		try {
			readColumnNames(names, getDbPath(), TABLE, false);
		} catch (Exception e) {
			Log.e(TAG, "Failed to read the store database columns.", e);
		}
		return names.contains(Column.COLUMN_AUTO_UPDATE.name);
	}

	/** The package names of every row of the table (empty without the store). */
	static Set<String> getAllPackageNames() {
		Set<String> names = new HashSet<String>();
		SQLiteDatabase db = open(false);
		if (db == null) return names;
		try {
			Cursor c = db.query(TABLE, new String[] { "package_name" }, null, null, null, null, null);
			while (c.moveToNext()) names.add(c.getString(0));
			c.close();
		} catch (RuntimeException e) {
			Log.e(TAG, "Failed to read the store database.", e);
		} finally {
			db.close();
		}
		return names;
	}

	/** Appends one UPDATE per app setting its auto-update off (exclude) or on; read as a script by the sqlite binary. */
	static void appendUpdateSql(StringBuilder sb, ArrayList<AppEntry> apps, boolean exclude) {
		String value = exclude ? DB_INFO.noAutoUpdateValue : DB_INFO.autoUpdateValue;
		for (AppEntry app : apps)
			sb.append("UPDATE " + TABLE + " SET auto_update = '" + value + "' WHERE package_name = '" + app.packageName.replace("'", "''") + "';");
	}

	/** Stops the store, which keeps the table in memory, so it reads the changed database when next started. */
	static void clearVendingCache() {
		ProcessManager.killAll(STORE);
	}

	/** The first of the known database files that exists, or null without the store. */
	public static String getDbPath() {
		for (String name : new String[] { "assets14.db", "assets.db" }) {
			File f = new File(StoragePaths.dataPath + STORE + "/" + StoragePaths.databasesDirName + "/" + name);
			if (f.exists()) return f.getAbsolutePath();
		}
		return null;
	}

	private static SQLiteDatabase open(boolean write) {
		String path = getDbPath();
		return path == null ? null : SQLiteDatabase.openDatabase(path, null, write ? SQLiteDatabase.OPEN_READWRITE : SQLiteDatabase.OPEN_READONLY);
	}

	/** The installed-asset row of the package (every column but _id, NULL read as sqlite3 prints it: empty), or null. */
	public static Map<String, String> getRecord(String packageName) {
		SQLiteDatabase db = open(false);
		if (db == null) return null;
		try {
			Cursor c = db.query(TABLE, null, "package_name = ? AND state = ?", new String[] { packageName, "INSTALLED" }, null, null, null);
			Map<String, String> record = null;
			if (c.moveToFirst()) {
				record = new HashMap<String, String>();
				for (int i = 0; i < c.getColumnCount(); i++)
					if (!c.getColumnName(i).equals("_id")) record.put(c.getColumnName(i), c.isNull(i) ? "" : c.getString(i));
			}
			c.close();
			return record;
		} catch (RuntimeException e) {
			Log.e(TAG, "Failed to read the store database.", e);
			return null;
		} finally {
			db.close();
		}
	}

	public static void deleteRecord(String packageName) {
		insertRecord(packageName, null, null);
	}

	/** Replaces the package's rows by the given record (only its columns the table has); a null record only deletes. */
	public static void insertRecord(String packageName, Map<String, String> record, SharedPreferences prefs) {
		SQLiteDatabase db = open(true);
		if (db == null) return;
		ProcessManager.killAll(STORE);
		try {
			db.delete(TABLE, "package_name = ?", new String[] { packageName });
			if (record == null) return;
			Cursor c = db.query(TABLE, null, null, null, null, null, null, "0");
			List<String> columns = Arrays.asList(c.getColumnNames());
			c.close();
			ContentValues values = new ContentValues();
			for (Map.Entry<String, String> e : record.entrySet())
				if (columns.contains(e.getKey()) && !e.getKey().equals("_id")) values.put(e.getKey(), e.getValue());
			values.put("package_name", packageName);
			db.insert(TABLE, null, values);
		} catch (RuntimeException e) {
			Log.e(TAG, "Failed to write the store database.", e);
		} finally {
			db.close();
		}
	}

	/** Links the installed app to the store with a record built from its APK. */
	public static void writeRecord(AppEntry app, PackageManager pm, SharedPreferences prefs) {
		if (app.packageInfo == null) app.refreshPackageInfo(pm);
		ListMenu apk = app.packageInfo == null ? null : app.getInstalledApk(0);
		if (apk == null) return;
		Map<String, String> record = new HashMap<String, String>();
		record.put("state", "INSTALLED");
		record.put("is_forward_locked", apk.selected ? "true" : "false");
		record.put("size", Long.toString(apk.file.length()));
		record.put("version_code", Integer.toString(app.packageInfo.versionCode));
		record.put("signature", signatureOf(apk.file));
		record.put("server_string_id", "0");
		insertRecord(app.packageName, record, prefs);
	}

	/** URL-safe base64 of the APK's SHA-1, without padding, then "#" and the size. */
	private static String signatureOf(File apk) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			InputStream in = new FileInputStream(apk);
			byte[] buf = new byte[65536];
			for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
			in.close();
			return android.util.Base64.encodeToString(md.digest(), android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP) + "#" + apk.length();
		} catch (Exception e) {
			return null;
		}
	}
}
