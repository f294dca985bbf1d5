/*
 * Finds and caches storage locations and helper binaries for backup work. It covers primary
 * external storage (with emulated paths rewritten between the legacy and per-user forms),
 * removable cards, Apps2SD, eMMC, adopted storage, and database and shared-prefs paths inside app
 * data. Shell probes run busybox, sqlite3 or a compression round trip and read only the first
 * output line, treating IO or interrupt failures as absence. Several answers are cached in static
 * fields on first use. The adopted-storage getters see an empty list until loadAdoptedStorage
 * runs, and the busybox probes run whatever path initBusybox last stored.
 */
package app.backup;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public final class StorageUtils {
    private static final String TAG = StorageUtils.class.getName();

    /**
     * True only on API 17 to 22 when the legacy storage directory exists. It is declared above
     * externalStorageDir, whose initializer calls translatePath and would otherwise read it while
     * still false.
     */
    public static final boolean legacyStorageLayout = 
            AppEntry.isApiAtLeast(17) &&
            !AppEntry.isApiAtLeast(23) &&
            new File(StoragePaths.legacyStoragePath).isDirectory();

    public static final String translatePath(String path) {
        // The extra slash lets a bare "/storage/emulated/legacy" match "legacy/". It also lets
        // indexOf find a slash when the path ends right after its user segment, giving an empty
        // tail.
        String pathPlus = path + "/";

        // Index 18 is just past the 18-character "/storage/emulated/" prefix. With the legacy
        // layout, "/storage/emulated/0/DCIM" finds the next slash at 19 and becomes
        // legacyStoragePath + "/DCIM". Without it, "/storage/emulated/legacy/DCIM" finds the slash
        // at 24 and becomes emulatedOwnerStoragePath + "/DCIM". Any other path is returned
        // unchanged.
        if (legacyStorageLayout &&
                path.startsWith("/storage/emulated/") &&
                !pathPlus.startsWith("legacy/", 18)) {
            return StoragePaths.legacyStoragePath +
                    path.substring(pathPlus.indexOf('/', 18));
        } else if (!legacyStorageLayout &&
                path.startsWith("/storage/emulated/") &&
                pathPlus.startsWith("legacy/", 18)) {
            return StoragePaths.emulatedOwnerStoragePath +
                    path.substring(pathPlus.indexOf('/', 18));
        }

        return path;
    }

    /**
     * Built once at class load from the platform's external storage path, translated to this
     * device's layout.
     */
    private static final File externalStorageDir = new File(translatePath(Environment.getExternalStorageDirectory().getAbsolutePath()));

    // Lazily initialized by isRestoreconAvailable()
    private static Boolean restoreconAvailable = null;

    /**
     * Names of adopted storage volumes under /mnt/expand; empty until loadAdoptedStorage fills it.
     */
    private static String[] adoptedStorageLocations = new String[0];

    private static String apps2SdPath = null;
    // null means unknown yet
    private static Boolean dataDirLinked = null;

    /**
     * Checks three roots in fixed order for the app directory and keeps the first match, passed
     * through StoragePaths.trimLastChar. While none is found, each call probes again and returns
     * null.
     */
    public static String getApps2SdPath() {
        if (apps2SdPath == null) {
            if (new File("/sd-ext/" + StoragePaths.appDirName).exists()) {
                apps2SdPath = StoragePaths.trimLastChar("/sd-ext/");
            } else if (new File(StoragePaths.sdRoot +
                                    StoragePaths.appDirName).exists()) {
                apps2SdPath = StoragePaths.trimLastChar(StoragePaths.sdRoot);
            } else if (new File("/system/sd/" + StoragePaths.appDirName).exists()) {
                apps2SdPath = StoragePaths.trimLastChar("/system/sd/");
            } else {
                Log.w(TAG, "No Apps2SD directory found.");
            }
        }
        return apps2SdPath;
    }

    /**
     * Pipes a known line through busybox echo, then the LZO codec's compress and decompress
     * commands. Only an exact copy of that line as the first output line counts as working; IO or
     * interrupt failures return false.
     */
    public static boolean isShellWorking() {
        try {
            ArchiveCache.Compression compr = ArchiveCache.Compression.LZO;
            ShellCommand sh = new ShellCommand(
                    MainActivity.busyboxPath +
                    " echo \"This is some test data.\" | " +
                    MainActivity.busyboxPath + ' ' +
                    ((ArchiveCache.Codec) ArchiveCache.codecs.get(compr)).getCompressCommand() + " | " +
                    MainActivity.busyboxPath + ' ' +
                    ((ArchiveCache.Codec) ArchiveCache.codecs.get(compr)).getDecompressCommand());
            String line = sh.delegate.await().readLine();
            sh.delegate.close();
            if ("This is some test data.".equals(line)) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getSettingsDbPath() {
        return getDatabaseFilePath("com.android.providers.settings",
                                   "settings.db");
    }

    /**
     * Builds "/mnt/expand/<volume>/user/0/" for each adopted volume, in the same order.
     */
    public static String[] getExpandedUserPaths() {
        String[] r = new String[adoptedStorageLocations.length];
        for (int i = 0; i < adoptedStorageLocations.length; ++i) {
            r[i] = "/mnt/expand/" + adoptedStorageLocations[i] + "/user/0/";
        }
        return r;
    }

    /**
     * Hands out the stored array itself, so callers share it with this class.
     */
    public static String[] getAdoptedStorageLocations() {
        return adoptedStorageLocations;
    }

    public static boolean hasAdoptedStorage() {
        return adoptedStorageLocations.length != 0;
    }

    /**
     * Runs busybox with no arguments and expects a first line starting with "BusyBox v".
     * substring(9) drops that prefix, and the text up to the next space is kept, followed by the
     * localized internal or external label. The tool stays null when the banner doesn't match or
     * the call fails.
     */
    public static MainActivity.ToolInfo detectBusybox(boolean useExternal,
                                                      Context ctx) {
        String tool = null;
        try {
            ShellCommand sh = new ShellCommand(MainActivity.busyboxPath);
            String line = sh.delegate.await().readLine();
            if (line != null && line.startsWith("BusyBox v")) {
                String rest = line.substring(9);
                tool = rest.substring(0, rest.indexOf(" "));
                tool += " " + ctx.getString(useExternal ? R.string.location_external : R.string.location_internal);
            }
            sh.delegate.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return new MainActivity.ToolInfo(tool, useExternal);
    }

    public static File getMountedExternalStorage() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED) ? externalStorageDir : null;
    }

    /**
     * Returns null when external storage isn't mounted or the chosen directory can't be created.
     */
    public static synchronized File getLicenseDir(Context ctx) {
        File ext = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED) ? externalStorageDir : null;
        if (ext == null) {
            return null;
        }
        File dir = new File(ext, "data/" + ctx.getPackageName());
        // A found removable card's per-package directory is preferred; if it can't be created, the
        // primary one is kept.
        File mount = findSdCardMount();
        if (mount != null) {
            File mountDir = new File(mount, "data/" + ctx.getPackageName());
            boolean mountDirIsDir = mountDir.isDirectory();
            if (mountDirIsDir || mountDir.mkdirs()) {
                // mountDirIsDir was read before mkdirs, so files move from the primary directory
                // only when the card directory was just created. Deleting the old directory
                // succeeds only once it is empty.
                if (dir.isDirectory() && !mountDirIsDir) {
                    SettingsBackupHelper.deleteBackupFiles(dir, mountDir, ctx);
                    SettingsBackupHelper.moveFile(new File(dir, "licensing-cache.xml"),
                                                  new File(mountDir, "licensing-cache.xml"));
                    dir.delete();
                }
                dir = mountDir;
            }
        }
        dir.mkdirs();
        return dir.isDirectory() ? dir : null;
    }

    public static String getSharedPrefsDirForPackage(String pkgName) {
        return StoragePaths.dataPath + pkgName + "/" +
                "shared_prefs/";
    }
    
    /**
     * The /dbdata location wins only when MainActivity.useDbdata is set and that package directory
     * exists there. Otherwise getDatabasesPath supplies a path ending in a slash.
     */
    public static String getDatabaseFilePath(String pkgName, String dbName) {
        String dbdataPath = "/dbdata/databases/" + pkgName;
        if (MainActivity.useDbdata && new File(dbdataPath).exists()) {
            return dbdataPath + "/" + dbName;
        } else {
            return getDatabasesPath(pkgName) + dbName;
        }
    }

    /**
     * A child of startDir counts as a mount point when StatFs reports a block count different from
     * startDir's, so a separate file system of equal size is not found. Children that StatFs
     * rejects are skipped. If startDir is rejected or can't be listed, the result is empty.
     */
    private static ArrayList<File> findMountPoints(File startDir) {
        ArrayList<File> mountPoints = new ArrayList<File>();
        String candidates[] = startDir.list();
        if (candidates != null) {
            String prefix = startDir.getAbsolutePath();
            try {
                int blocks = (new StatFs(prefix)).getBlockCount();
                for (String candidate : candidates) {
                    if (candidate.equals(".android_secure")) {
                        continue;
                    }
                    if (candidate.equals("usbStorage")) {
                        continue;
                    }
                    String path = prefix + "/" + candidate;
                    try {
                        int otherBlocks = (new StatFs(path)).getBlockCount();
                        // A different block count means a different file system is mounted there
                        if (otherBlocks != blocks) {
                            mountPoints.add(new File(path));
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return mountPoints;
            }
        }
        Log.i(TAG, "Detected " + mountPoints.size() + " mount point(s) in addition to Android \"external\" storage.");
        return mountPoints;
    }

    public static File getExternalStorageFile() {
        return externalStorageDir;
    }

    public static String getAppDataPath(Context ctx) {
        String pkgName = ctx.getPackageName();
        return StoragePaths.dataPath + pkgName + "/";
    }

    public static String getSharedPrefsPath(Context ctx) {
        return getAppDataPath(ctx) + "shared_prefs/";
    }

    /**
     * With MainActivity.useTelephonyPath set, only the telephony provider's databases resolve
     * under StoragePaths.userDeRoot.
     */
    private static String getDatabasesPath(String pkgName) {
        if (MainActivity.useTelephonyPath &&
                "com.android.providers.telephony".equals(pkgName)) {
            return StoragePaths.userDeRoot + pkgName + "/databases/";
        } else {
            return StoragePaths.dataPath + pkgName + "/databases/";
        }
    }

    /**
     * Checks the file once and reuses the answer while the class stays loaded.
     */
    public static boolean isRestoreconAvailable() {
        if (restoreconAvailable == null) {
            File f = new File("/system/bin/restorecon");
            restoreconAvailable = f.exists();
        }
        return restoreconAvailable;
    }

    /**
     * /mnt/emmc is preferred when both exist; null when neither does.
     */
    public static File getEmmcMount() {
        File emmc = new File("/mnt/emmc");
        File nand = new File("/nand");
        if (emmc.exists()) {
            return emmc;
        } else if (nand.exists()) {
            return nand;
        } else {
            return null;
        }
    }

    /**
     * Returns the first line printed by "<path> --version", or null when nothing is printed or the
     * call fails. The finally closes the command even when reading throws.
     */
    private static String getBinaryVersion(String path) {
        String result = null;
        try {
            ShellCommand sh = new ShellCommand(path + " --version");
            try {
                String line = sh.delegate.await().readLine();
                if (line != null) {
                    result = line;
                }
            } finally {
                sh.delegate.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Looks up the su binary first, then picks busybox from the force-system preference. Forcing
     * the system copy deletes any bundled busybox in the files directory and uses the bare name,
     * which the shell resolves through PATH. The return value says whether that happened.
     */
    public static boolean initBusybox(Context context) {
        ShellCommand.findSuBinary();
        boolean useSystem = PrefUtils.getForceUseSystemBusyBox(PreferenceManager.getDefaultSharedPreferences(context));
        if (!useSystem) {
            MainActivity.busyboxPath = MainActivity.getInstallBusyboxFile(context).getAbsolutePath();
        } else {
            File f = new File(context.getFilesDir() + "/busybox");
            if (f.exists()) {
                f.delete();
            }
            MainActivity.busyboxPath = "busybox";
        }
        return useSystem;
    }

    /**
     * Tells whether our files directory or our own shared_prefs directory is a symlink.
     */
    public static boolean isDataDirLinked() {
        // Computed once and cached; the second symlink check runs only when the files directory is
        // not a link.
        if (dataDirLinked == null) {
            final String filesDir = AppContext.appContext.getFilesDir().getAbsolutePath();
            final String pkgName = AppContext.appContext.getPackageName();
            final String userSharedPrefs = StoragePaths.dataPath + pkgName + "/" + StoragePaths.sharedPrefsDirName;
            dataDirLinked = ShellUtils.isSymlink(filesDir) || ShellUtils.isSymlink(userSharedPrefs);
        }
        return dataDirLinked;
    }

    public static MainActivity.ToolInfo initSqlite3(Context context) {
        String path;
        boolean useSystem = PrefUtils.getForceUseSystemSQLite(PreferenceManager.getDefaultSharedPreferences(context));
        if (!useSystem) {
            path = MainActivity.getInstallSqlite3File(context).getAbsolutePath();
        } else {
            File f = new File(context.getFilesDir() + "/sqlite3");
            if (f.exists()) {
                f.delete();
            }
            path = "sqlite3";
        }
        String version = getBinaryVersion(path);
        // sqliteBinaryPath is set only when the probe printed a line, and is cleared to null
        // otherwise. The returned info carries the version, which may be null.
        if (version != null) {
            MainActivity.sqliteBinaryPath = path;
        } else {
            MainActivity.sqliteBinaryPath = null;
        }
        return new MainActivity.ToolInfo(version, useSystem);
    }

    /**
     * Returns the first known card path that exists, without checking that anything is mounted
     * there. Failing that, it returns the first mount point found under external storage, or null.
     */
    public static File findSdCardMount() {
        String candidates[] = new String[] {
                "/mnt/sdcard/extStorages/SdCard",
                "/mnt/sdcard-ext",
                "/mnt/sdcard2",
                "/mnt/external1",
                "/mnt/external_sd",
                "/Removable/MicroSD",
                "/bootsdcard",
                "/mnt/extSdCard",
                "/storage/sdcard1",
                "/storage/external_SD",
                "/sdcard2"
        };
        for (String path : candidates) {
            File f = new File(path);
            if (f.exists()) {
                return f;
            }
        }
        // Last ressort
        ArrayList<File> mounts = findMountPoints(externalStorageDir);
        return mounts.isEmpty() ? null : mounts.get(0);
    }

    /**
     * Before Android 6.0 the list is reset to empty. From 6.0 on it holds what
     * ShellUtils.listFiles reports under /mnt/expand/, with a null result treated as none.
     */
    public static void loadAdoptedStorage() {
        String[] files = new String[0];
        if (AppEntry.isMarshmallowOrLater()) {
            files = ShellUtils.listFiles(new File("/mnt/expand/"), false);
            if (files == null) {
                files = new String[0];
            }
            Log.i(TAG, "Number of Android 6.0+ adopted storage locations: " + files.length);
        }
        adoptedStorageLocations = files;
    }
}
