/*
 * Constant path strings for Android system, app and storage locations, built in three forms:
 * directories with a trailing slash, paths with that slash trimmed, and relative forms without the
 * leading slash. Fields are static and derived from earlier ones, so their textual order is the
 * order in which they are initialized.
 */
package app.backup;

import android.os.Environment;

public final class StoragePaths {

    // Private files
    public static final String sharedPrefsDirName = "shared_prefs/".substring(0, "shared_prefs/".length() - 1);
    public static final String databasesDirName = "databases/".substring(0, "databases/".length() - 1);
    // App dir name
    public static final String appDirName = "app/".substring(0, "app/".length() - 1);
    public static final String libDirName = "lib/".substring(0, "lib/".length() - 1);
    public static final String cacheDirName = "cache/".substring(0, "cache/".length() - 1);
    public static final String androidDataDirName = "Android/data/".substring(0, "Android/data/".length() - 1);

    /**
     * Every data path below derives from this value. If the data directory is /data, this is
     * /data/ and appRoot is /data/app/.
     */
    public static final String dataDirectory = Environment.getDataDirectory().getAbsolutePath() + "/";

    // Static data dirs
    public static final String appRoot = dataDirectory + "app/";
    public static final String appPrivateRoot = dataDirectory + "app-private/";
    public static final String dataPath = dataDirectory + "data/";
    public static final String systemRoot = dataDirectory + "system/";

    // System related dirs
    public static final String usersRoot = systemRoot + "users/";


    public static final String userDeRoot = dataDirectory + "user_de/0/";
    public static final String dalvikCacheRoot = dataDirectory + "dalvik-cache/";
    public static final String mediaRoot = dataDirectory + "media/";
    public static final String logRoot = dataDirectory + "log/";
    public static final String sdRoot = dataDirectory + "sd/";
    public static final String localTmpRoot = dataDirectory + "local/tmp/";



    public static final String systemPath = "/system/".substring(0, "/system/".length() - 1);
    public static final String systemAppPath = "/system/app/".substring(0, "/system/app/".length() - 1);
    public static final String systemLibPath = "/system/lib/".substring(0, "/system/lib/".length() - 1);
    public static final String systemVendorPath = "/system/vendor/".substring(0, "/system/vendor/".length() - 1);

    /**
     * Must stay after dataDirectory: static fields initialize in textual order, and reading
     * dataDirectory earlier would see null.
     */
    public static final String dataDirectoryPath = dataDirectory.substring(0, dataDirectory.length() - 1);

    public static final String emulatedStoragePath = "/storage/emulated/".substring(0, "/storage/emulated/".length() - 1);
    public static final String legacyStoragePath = "/storage/emulated/legacy/".substring(0, "/storage/emulated/legacy/".length() - 1);
    public static final String emulatedOwnerStoragePath = "/storage/emulated/0/".substring(0, "/storage/emulated/0/".length() - 1);


    // Quick trim of the starting '/'
    public static final String dataDirectoryRelative = dataDirectory.substring(1);
    public static final String systemAppRelative = "/system/app/".substring(1);
    public static final String systemLibRelative = "/system/lib/".substring(1);
    public static final String appRootRelative = appRoot.substring(1);
    public static final String dataPathRelative = dataPath.substring(1);
    public static final String dbDataDatabasesRelative = "/dbdata/databases/".substring(1);
    public static final String dbDataSharedPrefsRelative = "/dbdata/shared_prefs/".substring(1);
    public static final String dataDirectoryPathRelative = dataDirectoryPath.substring(1);

    /**
     * Removes exactly one final character, whatever it is. The string must be non-empty, since
     * substring(0, -1) throws.
     */
    public static String trimLastChar(String str) {
        return str.substring(0, str.length() - 1);
    }

}
