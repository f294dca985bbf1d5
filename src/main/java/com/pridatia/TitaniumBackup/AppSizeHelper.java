/*
 * Computes on-disk sizes and the latest modification time for an installed app, reading files
 * through root-capable Misc helpers. The APK path comes from the app's own path info for user
 * apps, or from PackageTools for system apps. getAppSize adds the APK and its Dalvik cache entry.
 * Data size and last-modified time scan the same locations: the listed backup elements for virtual
 * apps, otherwise the data directory plus the Samsung database and prefs directories when the
 * matching MainActivity flags are set.
 */
package com.pridatia.TitaniumBackup;

import android.content.Context;

import com.pridatia.TitaniumBackup.data.ApkPathInfo;
import com.pridatia.TitaniumBackup.data.MyAppInfo;
import com.pridatia.TitaniumBackup.tools.Misc;
import com.pridatia.TitaniumBackup.tools.PackageTools;
import com.pridatia.TitaniumBackup.tools.SystemInfo;

import java.util.ArrayList;

public final class AppSizeHelper {
	// /////////////////////////////////////////////////////////////////////////////////
	// provides app and data size computation
	// /////////////////////////////////////////////////////////////////////////////////

	public static String getApkPath_for_anyInstalledApp(String packageName, Context context) {
		MyAppInfo appInfo = new MyAppInfo(packageName, false, context.getPackageManager());
		return getApkPath_for_anyInstalledApp(appInfo);
	}

	/**
	 * The app must exist, which is checked only by the assert. A user app gets its path from
	 * getApkPath(null) and yields null when that returns nothing; a system app goes through
	 * PackageTools.locate. An app that is neither throws RuntimeException, so a null return means
	 * a user app with no known APK.
	 */
	public static String getApkPath_for_anyInstalledApp(MyAppInfo appInfo) {
		assert appInfo.appExists();
		String theApkPath = null;
		if(appInfo.isUserApp()) {
			ApkPathInfo apkPathInfo = appInfo.getApkPath(null);
			if(apkPathInfo != null)
				theApkPath = apkPathInfo.apk.getAbsolutePath();
		} else if(appInfo.isSystemApp()) {
			theApkPath = PackageTools.locate(appInfo);
		} else throw new RuntimeException();
		return theApkPath;
	}

	/**
	 * The total is in bytes: the APK file plus the Dalvik cache file derived from the same path,
	 * each read with the root-capable size helper.
	 */
	public static long getAppSize(String theApkPath) {
		long totalAppSize_bytes = 0;
		// * APK file
		totalAppSize_bytes += Misc.getSizeForRoot_orZero_Bytes(theApkPath);
		// * DALVIK cache files
		totalAppSize_bytes += Misc.getSizeForRoot_orZero_Bytes(DalvikCache.apkPath_to_dalvikPath(theApkPath));
		return totalAppSize_bytes;
	}

	public static long getAppDataSize(MyAppInfo appInfo) {
		// The total is kept in kilobytes and converted once at the end. For example, 3 kB in the
		// data dir plus 2 kB in the database dir gives 5, which is returned as 5120 bytes.
		long totalDataSize_kB = 0;
		if(appInfo.appIsVirtual()) {
			for(String path : appInfo.getElementsToBackup().elements)
				totalDataSize_kB += Misc.getSizeForRoot_orZero_kB(path);
		} else {
			totalDataSize_kB += Misc.getSizeForRoot_orZero_kB(SystemInfo.getDataDir() + appInfo.packageName);
			if(MainActivity.HAS_SAMSUNG_DBDATA)
				totalDataSize_kB += Misc.getSizeForRoot_orZero_kB(SystemInfo.getSamsungDatabaseDir()
						+ appInfo.packageName);
			if(MainActivity.HAS_SAMSUNG_PREFSDATA)
				totalDataSize_kB += Misc.getSizeForRoot_orZero_kB(SystemInfo.getSamsungPrefsDir()
						+ appInfo.packageName);
		}
		// The long literal makes the multiplication happen in long arithmetic, so a large kilobyte
		// count cannot wrap as an int would.
		return 1024l * totalDataSize_kB;
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// provides app data last modified computing
	// /////////////////////////////////////////////////////////////////////////////////

	public static Long getAppDataLastModified(MyAppInfo appInfo) {
		String[] paths;
		if(appInfo.appIsVirtual()) {
			paths = appInfo.getElementsToBackup().elements;
		} else {
			ArrayList<String> _paths = new ArrayList<String>();
			_paths.add(SystemInfo.getDataDir() + appInfo.packageName + "/.");
			if(MainActivity.HAS_SAMSUNG_DBDATA)
				_paths.add(SystemInfo.getSamsungDatabaseDir() + appInfo.packageName);
			if(MainActivity.HAS_SAMSUNG_PREFSDATA)
				_paths.add(SystemInfo.getSamsungPrefsDir() + appInfo.packageName);
			// Only the directories whose flags are set are included, so the array holds one to
			// three paths.
			paths = _paths.toArray(new String[_paths.size()]);
		}
		return Misc.getLastModifiedForRoot_recursive(paths);
	}
}
