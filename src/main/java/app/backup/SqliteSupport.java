package app.backup;

import com.pridatia.TitaniumBackup.MainActivity;

/** Whether a working sqlite3 binary was found at start. */
final class SqliteSupport {
	static boolean isAvailable() {
		return MainActivity.sqliteBinaryPath != null;
	}
}
