package com.pridatia.TitaniumBackup.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;
import com.pridatia.TitaniumBackup.backupRestore.BackupArchives;

import java.io.File;
import java.io.IOException;

/** Commonly needed system info shared around the Activities */
public final class SystemInfo {
	/** The directory where the SD card is mounted, or null if it is not mounted */
	public static File getExtStorageDir() {
		// Null unless the state is exactly MEDIA_MOUNTED.
		return !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? null : getExtStorageDir_notNull();
	}

	/** The directory where the SD card is mounted, whether it is mounted or not */
	public static File getExtStorageDir_notNull() {		
		return Environment.getExternalStorageDirectory();
	}
	
	/**
	 * Returns the data dir to use for this application on external storage.
	 * 
	 * @param c Context.
	 * @return The data dir for this application.
	 * 
	 * Null if external storage is not available or the dir can't be created.
	 */
	public static File getExtTitaniumBackupDataDir_createIfNeeded(final Context c) {
		File ret = getExtStorageDir();
		
		if (null != ret) {
			// Create <ext storage>/data/<package name>
			ret = new File(ret, "data/" + c.getPackageName());
			// The result of mkdirs() is ignored. isDirectory() covers both the case where the dir
			// already existed and the case where creation failed.
			ret.mkdirs();
			if (!ret.isDirectory())
				ret = null;
		}
		
		return ret;
	}
	
	/**
	 * Get the external SD card directory as seen on Samsung devices:
	 * /sdcard/external_sd if it exists, /sdcard/sd otherwise.
	 */
    public static File getSamsungExtStorageDir() {
    		File i9000_ext_storage = new File("/sdcard/external_sd");
    		// The fallback is returned without checking that it exists.
    		return i9000_ext_storage.exists() ? i9000_ext_storage : new File("/sdcard/sd");
    }
	
	public static final String CYANOGEN_SD_EXT_DIR = "/sd-ext";
	public static final String MIUI_SD_EXT_DIR = "/data/sd";
	public static final String CLASSIC_SD_EXT_DIR = "/system/sd";
	private static String THE_SD_EXT_DIR = null;
    
    /** Returns the apps2sd directory, as known by each ROM */
    public static String getApps2SDDir() {
    		// Probed once and cached for the process lifetime. The order decides which layout wins
    		// if several exist, and the last choice is returned without checking that it exists.
    		if (THE_SD_EXT_DIR == null) {
    			if (new File(CYANOGEN_SD_EXT_DIR + "/app").exists()) {
    				THE_SD_EXT_DIR = CYANOGEN_SD_EXT_DIR;
    			} else if (new File(MIUI_SD_EXT_DIR + "/app").exists()) {
    				THE_SD_EXT_DIR = MIUI_SD_EXT_DIR;
    			} else {
    				THE_SD_EXT_DIR = CLASSIC_SD_EXT_DIR;
    			}
    		}
    		
    		return THE_SD_EXT_DIR;
    }

    public static final String DB_SUBDIR_NAME = "databases";
    public static final String PREFS_SUBDIR_NAME = "shared_prefs";
    public static final String SAMSUNG_DBDATA_BASE_DIR = "/dbdata";
    
	public static String getSamsungDatabaseDir() {
		return SAMSUNG_DBDATA_BASE_DIR + "/" + DB_SUBDIR_NAME + "/";
	}
	
	public static String getSamsungPrefsDir() {
		return SAMSUNG_DBDATA_BASE_DIR + "/" + PREFS_SUBDIR_NAME + "/";
	}
	
	public static String getDataDir() {
		// "/data/data/" on the usual layout. Every per-package path below builds on it.
		return Environment.getDataDirectory() + "/data/";
	}
	
	public static String getDbDirForPackage(String packageName) {
		return getDataDir() + packageName + "/" + DB_SUBDIR_NAME + "/";
	}
	
	private static final String APP_SUBDIR = "/app/";
	private static final String APP_PRIVATE_SUBDIR = "/app-private/";
	
	/** Returns the internal folder where apps are stored */
	public static String getAppDir_internal() {
		return Environment.getDataDirectory() + APP_SUBDIR;
	}
	
	/** Returns the internal folder where private apps are stored */
	public static String getAppPrivateDir_internal() {
		return Environment.getDataDirectory() + APP_PRIVATE_SUBDIR;
	}
	
	public static String getAppDir_cyanogen() {
		return CYANOGEN_SD_EXT_DIR + APP_SUBDIR;
	}
	
	public static String getAppPrivateDir_cyanogen() {
		return CYANOGEN_SD_EXT_DIR + APP_PRIVATE_SUBDIR;
	}

	public static String getMyDataDir(Context c) {
		return getDataDir() + c.getPackageName() + "/";
	}
	
	/** Returns the /data/data/our/shared_prefs/ folder */
	public static String getSharedPrefsDir(Context c) {
		return getMyDataDir(c) + PREFS_SUBDIR_NAME + "/";
	}
	
	/**
	 * @return NULL if root access is unavailable and/or busybox is unavailable
	 * 
	 * Otherwise, it returns the busybox version number used and if we're
	 * using the one in the app's files dir or the one found in the
	 * system executables.
	 */
	public static String getRootAccessInfo(Context applicationContext) {
		String busybox_version = null;
		
		try {
			String final_path = applicationContext.getFilesDir() + "/busybox";
			// Side effect: this sets the global BUSYBOX_EXECUTABLE that later commands use.
			boolean useLocalBusybox = new File(final_path).isFile();
			if (useLocalBusybox) {
				MainActivity.BUSYBOX_EXECUTABLE = final_path;
			} else {
				MainActivity.BUSYBOX_EXECUTABLE = "busybox";
			}
			
			RootInvoker rootInvoker = new RootInvoker(MainActivity.BUSYBOX_EXECUTABLE);
			String line = rootInvoker.getStdout().readLine();
			
			// The first output line looks like "BusyBox vX.Y (...)". The version is the text after
			// "BusyBox v" up to the first space.
			if (line != null && line.startsWith("BusyBox v")) {
				line = line.substring("BusyBox v".length());
				busybox_version = line.substring(0, line.indexOf(" "));
				
				busybox_version += " " + applicationContext.getString(useLocalBusybox ? R.string.busybox_from_app : R.string.busybox_from_system);
			}
			rootInvoker.waitFor();
		} catch (IOException e) {
			e.printStackTrace();  // Root access missing
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return busybox_version;
	}
	
	/** @return Just like getRootAccessInfo() */
	public static String getSQLiteInfo(String sqlite_executable) {
		String sqlite_info = null;
			try {
			// Returns the first line of the version output, or null if there is none or the
			// command fails.
			RootInvoker rootInvoker = new RootInvoker(sqlite_executable + " --version");
			try {
				String line = rootInvoker.getStdout().readLine();

				if (line != null) {
					sqlite_info = line;
				}
			} finally {
				rootInvoker.waitFor();
			}
		} catch (IOException e) {
			e.printStackTrace();  // Root access missing
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return sqlite_info;
	}
	
	/** True if the LZO codec works */
	public static boolean testLzoCodec() {
		boolean result = false;
		
		try {
			final String data = "This is some test data.";
			
			// Round trip through LZO pack and unpack. It passes only if the echoed line comes back
			// identical, since readLine() drops echo's newline.
			RootInvoker rootInvoker = new RootInvoker(
					MainActivity.BUSYBOX_EXECUTABLE + " echo \"" + data + "\" | " +
					MainActivity.BUSYBOX_EXECUTABLE + " " + BackupArchives.PARAMS.get(BackupArchives.CODEC.LZO).PACK() + " | " +
					MainActivity.BUSYBOX_EXECUTABLE + " " + BackupArchives.PARAMS.get(BackupArchives.CODEC.LZO).UNPACK());
			String line = rootInvoker.getStdout().readLine();
			rootInvoker.waitFor();
			
			result = data.equals(line);
		} catch (IOException e) {
			e.printStackTrace();  // Root access missing
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	public static boolean isLowMemory(ActivityManager am) {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo(); 
	    am.getMemoryInfo(memoryInfo);
	    return memoryInfo.lowMemory;
	}
}
