/*
 * Names, finds and deletes backup archives kept in the one static archiveDir, which must be set
 * before any lookup. A data archive is named package, "-", a 15-character UTC time and a codec
 * suffix, and has a sibling ".properties" info file. An apk backup is named package, "-", md5 and
 * a codec suffix. A lazily built static cache maps each package to its archives sorted by time.
 * The cache is kept current by notifyAddArchive and notifyRemoveArchive, or rescanned from disk
 * after invalidateCache.
 */
package com.pridatia.TitaniumBackup.backupRestore;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;
import com.pridatia.TitaniumBackup.SettingsActivity;
import com.pridatia.TitaniumBackup.data.ApkPathInfo;
import com.pridatia.TitaniumBackup.data.MyAppInfo;
import com.pridatia.TitaniumBackup.tools.SystemInfo;
import com.pridatia.TitaniumBackup.tools.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public final class BackupArchives {
	/**
	 * The static block fills this for all four CODEC values, so PARAMS.get never returns null for
	 * a non-null codec.
	 */
	public static final Map<CODEC, Parameters> PARAMS = new HashMap<CODEC, Parameters>();

	static {
		PARAMS.put(CODEC.NONE, new Parameters_NONE());
		PARAMS.put(CODEC.LZO, new Parameters_LZOP());
		PARAMS.put(CODEC.GZIP, new Parameters_GZIP());
		PARAMS.put(CODEC.BZIP2, new Parameters_BZIP2());
	}

	public static abstract class Parameters {
		public abstract String DATA_SUFFIX();
		public abstract String APK_SUFFIX();
		public abstract String PACK();
		public abstract String UNPACK();

		/**
		 * The 16 extra characters are the "-" plus the 15-character time string before the suffix;
		 * for ".tar.gz" this gives 7 + 16 = 23.
		 */
		public int TOTAL_DATA_SUFFIX_LENGTH() {
			return DATA_SUFFIX().length() + 16;
		}
	}

	public static enum CODEC {
		NONE,
		LZO,
		GZIP,
		BZIP2,
	}

	/**
	 * Written into the info file by writeInfoForArchive: the md5, storage location and
	 * forward-lock flag come from apkPathInfo, and the codec is stored by name.
	 */
	public final static class Md5sum_and_Codec {
		private final ApkPathInfo apkPathInfo;
		private final CODEC codec; // The codec used to compress the apk (eventually none)

		public Md5sum_and_Codec(ApkPathInfo apkPathInfo, CODEC codec) {
			this.apkPathInfo = apkPathInfo;
			this.codec = codec;
		}
	}

	/**
	 * Built by getMd5sumAndAppCodec from an info file, then used to rebuild the apk backup's file
	 * name.
	 */
	public final static class md5sum_and_app_codec {
		public final CODEC app_codec; // The codec used to store this app
		public final String md5sum;

		public md5sum_and_app_codec(String md5sum, CODEC app_codec) {
			this.md5sum = md5sum;
			this.app_codec = app_codec;
		}
	}

	public static final class ArchiveEntry {
		private final File dataArchiveFile;
		private final String packageName;
		private final Calendar time;
		private final CODEC data_codec;

		/** Parses the package name and the backup time from the data archive file name.
		 */
		public ArchiveEntry(File dataArchiveFile, CODEC data_codec) {
			this.data_codec = data_codec;
			this.dataArchiveFile = dataArchiveFile;

			final String fileName = dataArchiveFile.getName();
			// The name must end with the codec's data suffix; for "com.foo-" plus 15 characters
			// plus ".tar.gz" (length 30), 30 - 23 = 7 leaves "com.foo". A name shorter than the
			// full suffix length throws StringIndexOutOfBoundsException.
			packageName = fileName.substring(0, fileName.length() - PARAMS.get(data_codec).TOTAL_DATA_SUFFIX_LENGTH());
			// Skips the "-" after the package name and takes exactly the 15 time characters.
			final String utcString = fileName.substring(packageName.length() + 1, packageName.length() + 1 + 15);
			time = Time.utcString_to_time(utcString);
		}

		public File getDataArchiveFile() { return dataArchiveFile; }
		/**
		 * Swaps the data suffix for ".properties", so "com.foo-T.tar.gz" maps to
		 * "com.foo-T.properties" in the same directory; the assert runs only when assertions are
		 * enabled.
		 */
		public File getInfoFileName() { 
			final String absolutePath = getDataArchiveFile().getAbsolutePath();
			assert(absolutePath.endsWith(PARAMS.get(data_codec).DATA_SUFFIX()));
			return new File(
					absolutePath.substring(0, absolutePath.length() - PARAMS.get(data_codec).DATA_SUFFIX().length()) +
					".properties");
		}
		public String getPackageName() { return packageName; }
		public Calendar getTime() { return time; }
		public CODEC getDataCodec() { return data_codec; }

		/**
		 * No data suffix ends with another (".tar.lzop" does not end in ".tar"), so at most one
		 * codec matches. A null result marks apk, ".properties" and other files as non-archives.
		 */
		public static CODEC getCodecForDataArchiveFile(String fileName) {
			for (CODEC codec: CODEC.values())
				if (fileName.endsWith(PARAMS.get(codec).DATA_SUFFIX()))
					return codec;
			return null;
		}

		/**
		 * As with data suffixes, no apk suffix ends with another, so the match is unique.
		 */
		public static CODEC getCodecForAppArchiveFile(String fileName) {
			for (CODEC codec: CODEC.values())
				if (fileName.endsWith(PARAMS.get(codec).APK_SUFFIX()))
					return codec;
			return null;
		}

		public static boolean isAppArchiveFile(String fileName) {
			return getCodecForAppArchiveFile(fileName) != null;
		}

		public static ArchiveEntry getArchiveEntry(String packageName, Calendar theTime, CODEC data_codec) {
			// This is the inverse of the constructor's parsing, so the entry's package name and
			// time round-trip.
			final String targetFileName = packageName + "-" + Time.time_to_utcString(theTime) + PARAMS.get(data_codec).DATA_SUFFIX();
			return new ArchiveEntry(new File(archiveDir, targetFileName), data_codec);
		}

		public static File getAppBackupName(String packageName, String md5sum, CODEC app_codec) {
			return new File(getArchiveDir(), packageName + "-" + md5sum + PARAMS.get(app_codec).APK_SUFFIX());
		}

		/**
		 * Probes each codec's apk backup name in declaration order and returns the first that
		 * exists as a file, or null if none exists.
		 */
		public static CODEC detectAppArchiveCodec(MyAppInfo appInfo, final String md5sum) {
			for (CODEC codec: CODEC.values()) {
				final File f = getAppBackupName(appInfo.packageName, md5sum, codec);
				if (f.isFile())
					return codec;
			}
			return null;
		}
	}

	public final static class Parameters_NONE extends Parameters {
		public String PACK() { return "cat"; }
		public String UNPACK() { return "cat"; }
		public String DATA_SUFFIX() { return ".tar"; }
		public String APK_SUFFIX() { return ".apk"; }
	}

	public final static class Parameters_LZOP extends Parameters {
		public String PACK() { return "lzop"; }
		public String UNPACK() { return "unlzop"; }
		public String DATA_SUFFIX() { return ".tar.lzop"; }
		public String APK_SUFFIX() { return ".apk.lzop"; }
	}

	public final static class Parameters_GZIP extends Parameters {
		public String PACK() { return "gzip"; }
		public String UNPACK() { return "gunzip"; }
		public String DATA_SUFFIX() { return ".tar.gz"; }
		public String APK_SUFFIX() { return ".apk.gz"; }
	}

	public final static class Parameters_BZIP2 extends Parameters {
		public String PACK() { return "bzip2"; }
		public String UNPACK() { return "bunzip2"; }
		public String DATA_SUFFIX() { return ".tar.bz2"; }
		public String APK_SUFFIX() { return ".apk.bz2"; }
	}

	/**
	 * Each call returns the same "install.apk" path in the app's private files directory.
	 */
	public static File getTempApkFileName(Context applicationContext) {
		final File tempDir = applicationContext.getFilesDir();
		assert(tempDir.isDirectory());
		return new File(tempDir, "install.apk");
	}

	/**
	 * When this is false, the next cache read rescans archiveDir from scratch.
	 */
	private static boolean isCacheUpToDate = false;
	private static Map<String, TreeMap<Calendar, ArchiveEntry>> archiveDirContentsCache = null;
	public static File archiveDir;

	private static Map<String, TreeMap<Calendar, ArchiveEntry>> getArchiveDirContentsCache() {
		if (isCacheUpToDate == false) {
			final long startTime = System.currentTimeMillis();

			final HashMap<String, TreeMap<Calendar, ArchiveEntry>> newCache = new HashMap<String, TreeMap<Calendar, ArchiveEntry>>();
			// The new map is filled completely before it replaces the old one and the flag is set.
			for (File file: archiveDir.listFiles()) {
				final String name = file.getName();
				final CODEC codec = ArchiveEntry.getCodecForDataArchiveFile(name);
				if (codec != null) {
					final ArchiveEntry archiveEntry = new ArchiveEntry(file, codec);
					final String packageName = archiveEntry.getPackageName();
					final Calendar time = archiveEntry.getTime();

					TreeMap<Calendar, ArchiveEntry> pkgDirContents = newCache.get(packageName);
					if (pkgDirContents == null) {
						pkgDirContents = new TreeMap<Calendar, ArchiveEntry>();
						newCache.put(packageName, pkgDirContents);
					}
					// The TreeMap keys sort each package's archives oldest first, which
					// cleanupArchives relies on.
					pkgDirContents.put(time, archiveEntry);
				}
			}
			archiveDirContentsCache = newCache;
			isCacheUpToDate = true;

			Log.i(BackupArchives.class.getName(), "Fully reloaded archive list (" + (System.currentTimeMillis() - startTime)  + " ms)");
		}
		return archiveDirContentsCache;
	}

	public static SortedMap<Calendar, ArchiveEntry> getArchiveFilesForPackage(String packageName) {
		// When the package is cached, the live cached map is returned; an unknown package gets a
		// fresh empty map that is not stored.
		SortedMap<Calendar, ArchiveEntry> result = getArchiveDirContentsCache().get(packageName);
		if (result == null)
			result = new TreeMap<Calendar, ArchiveEntry>();
		return result;
	}

	public static Set<String> getArchivedPackagesList() {
		// This key set is a view backed by the cache map.
		return getArchiveDirContentsCache().keySet();
	}

	/**
	 * Each pass reads the map again and deletes the oldest entry. With 5 archives and a limit of
	 * 3, the two oldest are removed. deleteArchive drops the entry from the cache, or invalidates
	 * the cache so the next pass rescans the disk.
	 */
	public static void cleanupArchives(MyAppInfo appInfo, final int MAX_ARCHIVES_PER_APP) {
		for (;;) {
			final SortedMap<Calendar, ArchiveEntry> existingArchives = getArchiveFilesForPackage(appInfo.packageName);
			if (existingArchives.size() <= MAX_ARCHIVES_PER_APP)
				return;
			ArchiveEntry oldFile = existingArchives.get(existingArchives.firstKey());
			BackupArchives.deleteArchive(appInfo, oldFile);
		}
	}

	public static File getArchiveDir() { return archiveDir; }	
	
	/**
	 * Resolves the backup location preference under external storage. The mkdir result is ignored
	 * and isDirectory decides. Returns null if external storage is absent or the directory can't
	 * be made. archiveDir is not set here.
	 */
	public static File getArchiveDir_createIfNeeded(SharedPreferences mPrefs) {
			// Create backup directory if it didn't exist.
			final File dBase = SystemInfo.getExtStorageDir();
			File d;
			if (dBase == null)
				d = null;
			else {
				d = new File(dBase, SettingsActivity.getPref_backupLocation(mPrefs));
				d.mkdir();
				if (!d.isDirectory())
					d = null;
			}
		return d;
	}
	
	/**
	 * Order matters: the files go first, then the cache entry, so the orphan scan no longer counts
	 * this archive's apk as referenced.
	 */
	public static void deleteArchive(MyAppInfo appInfo, ArchiveEntry archiveFile) {
		archiveFile.getDataArchiveFile().delete();
		archiveFile.getInfoFileName().delete();

		notifyRemoveArchive(archiveFile);
		removeOrphanApkFiles(appInfo);
	}

	/**
	 * When the cache is invalid nothing is done, because the next read rescans the disk and finds
	 * the file anyway. An entry with the same time replaces the older one.
	 */
	public static void notifyAddArchive(ArchiveEntry archiveFile) {
		if (isCacheUpToDate) {
			TreeMap<Calendar, ArchiveEntry> pkgDirContents = archiveDirContentsCache.get(archiveFile.packageName);
			if (pkgDirContents == null)
				archiveDirContentsCache.put(archiveFile.packageName, pkgDirContents = new TreeMap<Calendar, ArchiveEntry>());
			pkgDirContents.put(archiveFile.getTime(), archiveFile);
			Log.i(BackupArchives.class.getName(), "Successfully added archive entry into cache !");
		}
	}

	/**
	 * A missing entry means the cache and disk disagree, so the whole cache is marked for a
	 * rescan. An emptied package map is dropped so getArchivedPackagesList lists only packages
	 * that still have archives.
	 */
	public static void notifyRemoveArchive(ArchiveEntry archiveFile) {
		if (isCacheUpToDate) {
			TreeMap<Calendar, ArchiveEntry> pkgDirContents = archiveDirContentsCache.get(archiveFile.packageName);
			ArchiveEntry deletedEntry = null;

			if (pkgDirContents != null)
				deletedEntry = pkgDirContents.remove(archiveFile.getTime());

			if (deletedEntry == null) {
				invalidateCache();
				Log.w(BackupArchives.class.getName(), "Failed to delete archive entry from cache => Marked cache as invalid !");
			} else {
				if (pkgDirContents.isEmpty())
					archiveDirContentsCache.remove(archiveFile.packageName);
				Log.i(BackupArchives.class.getName(), "Successfully deleted archive entry from cache !");
			}
		}
	}

	public static void invalidateCache() {
		isCacheUpToDate = false;
	}
	
	/**
	 * MACHINE_INFO goes in first, so the keys put after it override any of the same name. Flags
	 * are stored as "1" or "0".
	 */
	public static void writeInfoForArchive(MyAppInfo appInfo, ArchiveEntry archiveFile, MyAppInfo.ElementsToBackup elementsToBackup_info, final Md5sum_and_Codec apkMd5sum, final Map<String,String> cinfo, final Context context) throws IOException {
		final File infoFileName = archiveFile.getInfoFileName();

		Properties oprop = new Properties();
		oprop.putAll(MainActivity.MACHINE_INFO);
		oprop.put("generation", "1");
		oprop.put("app_gui_label", appInfo.appGuiLabel);
		oprop.put("has_dbdata", elementsToBackup_info.includesSamsungDbData ? "1" : "0");
		oprop.put("has_prefsdata", elementsToBackup_info.includesSamsungPrefsData? "1" : "0");

		if (appInfo.appExists())
			oprop.put("app_version_code", Integer.toString(appInfo.pkgInfo.versionCode));

		// app_apk_codec holds the enum name, which getMd5sumAndAppCodec reads back with
		// CODEC.valueOf.
		if (apkMd5sum != null) {
			oprop.put("app_apk_md5", apkMd5sum.apkPathInfo.md5sum);
			oprop.put("app_apk_codec", apkMd5sum.codec.toString());
			oprop.put("app_apk_location", apkMd5sum.apkPathInfo.isOnSdCard ? "sdcard" : "internal");
			oprop.put("app_is_forward_locked", apkMd5sum.apkPathInfo.isPrivate ? "1" : "0");
		}

		// Each market info pair is stored under a "market." prefix, next to a "market" flag of
		// "1".
		if (cinfo != null) {
			oprop.put("market" , "1");
			for (final String cinfo_key: cinfo.keySet()) {
				oprop.put("market." + cinfo_key, cinfo.get(cinfo_key));
			}
		}
		try {
			// A write failure is printed and passed on, so the backup fails.
			final FileOutputStream out = new FileOutputStream(infoFileName);
			try {
				oprop.store(out, context.getString(R.string.app_name));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Returns null when the info file is absent or fails to load; otherwise returns every stored
	 * key.
	 */
	public static Properties getPropertiesForArchive(ArchiveEntry archiveEntry) {
		final File infoFileName = archiveEntry.getInfoFileName();
		if (!infoFileName.isFile())
			return null;
		Properties tmpProp = new Properties();
		try {
			final FileInputStream in = new FileInputStream(infoFileName);
			try {
				tmpProp.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			tmpProp = null;
		}
		return tmpProp;
	}

	public static File getAppBackupFile(final String packageName, final ArchiveEntry archiveFile) {
		final Properties prop = BackupArchives.getPropertiesForArchive(archiveFile);
		if (prop == null)
			return null;
		return getAppBackupFile(packageName, prop);
	}

	public static File getAppBackupFile(final String packageName, final Properties prop) {
		final md5sum_and_app_codec c = getMd5sumAndAppCodec(prop);
		if (c == null)
			return null;
		final File appToRestore = ArchiveEntry.getAppBackupName(packageName, c.md5sum, c.app_codec);
		return appToRestore;
	}

	/**
	 * Without app_apk_md5 the archive has no apk, so null is returned. A missing codec falls back
	 * to LZO, and an unknown codec name makes valueOf throw IllegalArgumentException.
	 */
	public static md5sum_and_app_codec getMd5sumAndAppCodec(Properties prop) {
		final String md5sum = (String)prop.get("app_apk_md5");
		if (md5sum == null)
			return null;
		final String s = (String) prop.get("app_apk_codec");
		final CODEC app_codec = s != null ? CODEC.valueOf(s) : CODEC.LZO;
		final md5sum_and_app_codec result = new md5sum_and_app_codec(md5sum, app_codec);
		return result;
	}

	/** This method scans the archive directory, and removes all the apk files that no more match a valid archive.
	 */
	private static void removeOrphanApkFiles(MyAppInfo appInfo) {
		// Collects the apk file names still named by the info files of this package's remaining
		// archives.
		final Set<String> referencedFileNames = new HashSet<String>();
		SortedMap<Calendar, ArchiveEntry> knownArchives = getArchiveFilesForPackage(appInfo.packageName);
		for (ArchiveEntry archiveFile: knownArchives.values()) {
			final File f = getAppBackupFile(appInfo.packageName, archiveFile);
			if (f != null)
				referencedFileNames.add(f.getName());
		}

		// Only apk-suffixed files starting with "package-" are considered; those not in the
		// referenced set are deleted.
		final String prefix = appInfo.packageName + "-";
		for (File file: getArchiveDir().listFiles()) {
			final String fileName = file.getName();
			if (ArchiveEntry.isAppArchiveFile(fileName))
				if (fileName.startsWith(prefix))
				if (!referencedFileNames.contains(fileName))
					file.delete();
		}
	}
	
}
