package app.backup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.SortedMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.backup.ArchiveCache.ApkInfo;
import app.backup.ArchiveCache.ArchiveEntry;
import app.backup.ArchiveCache.ArchiveFiles;
import app.backup.ArchiveCache.Compression;

/**
 * Class that encapsulates common backup operations.
 */
public final class BackupOps
{
	/** Tag for logging. */
	static final String TAG = BackupOps.class.getName();
	
	/**
	 * Restore source that is already extracted: its root directory and its properties.
	 */
	public static final class BackupSource
	{
		public final String path;
		public final PropertyCache metadata;
		
		public BackupSource(final String path, final PropertyCache metadata)
		{
			this.path = path;
			this.metadata = metadata;
		}
	}
	
	/**
	 * Hash algorithms that can be used when computing hashes of the application.
	 */
	public static final class HashAlgorithm
	{
		/** MD5 algorithm. */
		public static final int MD5 = 1;
		
		/** SHA1 algorithm. */
		public static final int SHA1 = 2;
		
		private static final int[] VALUES = { MD5, SHA1 };
		
		public static int[] values()
		{
			return VALUES.clone();
		}
		
		protected HashAlgorithm()
		{
		}
	}
	
	/**
	 * Remounts the given mount point using the "ro" (read-only) option.
	 */
	public static void remountReadOnly(final String volume)
	{
		if (volume == null) return;
		
		new ShellCommand(MainActivity.busybox + " mount -o remount,ro " + volume).delegate.getLength();
	}
	
	/**
	 * Remounts the given mount point using the "rw" (read-write) option.
	 */
	public static void remountReadWrite(final String volume)
	{
		if (volume == null) return;
		
		new ShellCommand(MainActivity.busybox + " mount -o remount,rw " + volume).delegate.getLength();
	}
	
	/**
	 * Calls {@code getprop} to get a system property and returns it.
	 */
	public static String getSystemProperty(final String name)
	{
		try
		{
			final ShellCommand command = new ShellCommand("getprop " + name);
			final String ret = command.delegate.getReader().readLine();
			command.delegate.getLength();
			
			return ret;
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Spawns a new process to run the {@code getprop} command in order to
	 * get a system property and return it.
	 */
	public static String getSystemPropertyViaProcess(final String name)
	{
		try
		{
			final ProcessShell process = new ProcessShell(new String[] { "getprop", name });
			final BufferedReader reader = new BufferedReader(
					new InputStreamReader(process.process.getInputStream()));
			final String ret = reader.readLine();
			reader.close();
			process.process.waitFor();
			process.process.destroy();
			
			return ret;
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
		catch (final InterruptedException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Detects a Data2SD directory by looking for an installed app whose data
	 * directory is a link into {@code apps2SdPath}.
	 * @param  apps2SdPath Path under which the Data2SD directory is searched.
	 * @return             The detected Data2SD path, or {@code null} if Data2SD is not detected.
	 */
	public static String findData2SdDirectory(final String apps2SdPath)
	{
		for (final AppEntry app: MainActivity.getApps())
		{
			if (app.packageInfo == null) continue;  // skip non-installed apps
			
			final String target = ShellUtils.getLinkTarget(StoragePaths.dataPath + app.packageName);
			if (target == null) continue;  // skip non-symlinks
			
			// trim all trailing slashes
			String dataPath = target;
			while (dataPath.endsWith("/"))
			{
				dataPath = dataPath.substring(0, dataPath.length() - 1);
			}
			
			if (!dataPath.startsWith(apps2SdPath + "/"))     continue;
			if (!dataPath.endsWith(app.packageName)) continue;
			
			final String dataDir = dataPath.substring(0, dataPath.lastIndexOf('/'));
			if (!new File(dataDir).exists()) continue;
			
			Log.i(TAG, "Detected Data2SD directory: " + dataDir);
			return dataDir;
		}
		
		Log.i(TAG, "No Data2SD directory detected.");
		return null;
	}
	
	/**
	 * A bare-bones test for whether or not an APK contains a classes.dex file.
	 * @param  path Path to the APK file.
	 * @return      {@code TRUE} if the APK contains a classes.dex file, or
	 *              {@code FALSE} if the APK does not contain a classes.dex
	 *              file and {@code NULL} if an error occurred.
	 */
	public static Boolean hasClassesDex(final /*@NonNull*/ String path)
	{
		ZipFile zip;
		try
		{
			zip = new ZipFile(path);
			final ZipEntry entry = zip.getEntry("classes.dex");
			final boolean ret = (entry != null);
			zip.close();
			
			return ret;
		}
		catch (final IOException e)
		{
			Log.w(TAG, "Failed to analyze APK file: " + path, e);
			return null;
		}
	}
	
	/**
	 * Returns the path of the ODEX file next to the given APK file, or {@code NULL}
	 * if there is no such file or the APK contains its own {@code classes.dex}.
	 */
	public static String findOdexFile(final String apkPath)
	{
		if (!apkPath.endsWith(".apk")) throw new RuntimeException();
		final String odexPath = apkPath.substring(0, apkPath.length() - 4) + ".odex";
		if (!new File(odexPath).exists()) return null;  // no ODEX file found
		
		final Boolean hasClassesDex = hasClassesDex(apkPath);
		if ((hasClassesDex != null) && hasClassesDex) return null;
		
		return odexPath;
	}
	
	/**
	 * Maps a file in {@code /storage/emulated/} to the same file under the media root.
	 * @param fileName File on the emulated storage.
	 * @return         The mapped path, or {@code NULL} if the file is not on the emulated storage.
	 */
	private static String getEmulatedDataPath(final File fileName)
	{
		final String path = fileName.getAbsolutePath();
		
		if (path.startsWith("/storage/emulated/"))
		{
			return StoragePaths.mediaRoot + path.substring(18);
		}
		
		return null;
	}
	
	/**
	 * Computes a checksum for the specified file.
	 * @param  file File to be checked.
	 * @param  algo One of the {@link HashAlgorithm} values, or {@code 0} if only the existence
	 *              should be checked.
	 * @return      Checksum string, {@code NULL} if the file does not exist or could not be read,
	 *              the empty string if {@code algo} is {@code 0} and the file exists.
	 */
	public static String computeChecksum(final File file, final int algo)
	{
		// special value for no checksum
		if (algo == 0)
		{
			return ShellUtils.fileExists(file) ? "" : null;
		}
		
		String ret = null;
		try
		{
			final String path = file.getAbsolutePath();
			
			ShellCommand command;
			switch (algo)
			{
			case HashAlgorithm.MD5:
				command = new ShellCommand(MainActivity.busybox + " md5sum \"" + path + "\"");
				break;
				
			case HashAlgorithm.SHA1:
				command = new ShellCommand(MainActivity.busybox + " sha1sum \"" + path + "\"");
				break;
				
			default:
				throw new RuntimeException();
			}
			
			ret = command.delegate.getReader().readLine();
			command.delegate.getLength();
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
		
		if (ret == null) return null;  // some kind of error
		
		// otherwise process the result
		switch (algo)
		{
		case HashAlgorithm.MD5:
			return ret.substring(0, 32);
			
		case HashAlgorithm.SHA1:
			return ret.substring(0, 40);
			
		default:
			throw new RuntimeException();
		}
	}
	
	/**
	 * Returns all system partitions (system, vendor) that contain one or more of the given paths.
	 * @param paths List or set of paths.
	 * @return      Set of associated mount points.
	 */
	public static HashSet<String> getSystemPartitions(final Collection<String> paths)
	{
		final HashSet<String> volumes = new HashSet<String>();
		
		for (final String path: paths)
		{
			String volume = null;
			
			if (path.startsWith("/system/"))
			{
				volume = StoragePaths.systemPath;
			}
			else if (path.startsWith("/vendor/app/"))
			{
				volume = StoragePaths.systemVendorPath;
			}
			
			if (volume != null)
			{
				volumes.add(volume);
			}
		}
		
		return volumes;
	}
	
	/**
	 * Archives the installed APK file (and the ODEX file of a system app that has not been
	 * updated), unless the settings exclude the app or an identical archived file exists.
	 * @param  app          Application to back up.
	 * @param  zipLevel     Compression to use for newly archived files.
	 * @param  archiveEntry Previous archive of the app, or {@code null}.
	 * @param  prefs        Shared preferences that determine what needs to be backed up.
	 * @return              The archived files, or {@code NULL} if the APK is not backed up
	 *                      or an error occurred.
	 * @throws CommandFailedException Compression command failed.
	 */
	private static ArchiveFiles prepareBackupFiles(final AppEntry app
			, final ArchiveCache.Compression zipLevel
			, final ArchiveCache.ArchiveEntry archiveEntry
			, final SharedPreferences prefs)
	throws CommandFailedException
	{
		// ------------------
		// | Check settings |
		// ------------------
		
		final boolean backupNormalApps = PrefUtils.getBackupNormalApps(prefs);
		final boolean backupPrivateApps = PrefUtils.getBackupPrivateApps(prefs);
		final boolean backupSystemApps = PrefUtils.getBackupSystemApps(prefs);
		if (!backupNormalApps && !backupPrivateApps && !backupSystemApps) return null;
		
		// Nothing to do without an installed APK
		final ListMenu entry = app.getInstalledApk(0);
		if (entry == null) return null;
		
		// -- check inclusion list --
		if (app.isSystemApp())
		{
			if (!backupSystemApps) return null;
		}
		else if (entry.selected)
		{
			if (!backupPrivateApps) return null;
		}
		else if (!backupNormalApps) return null;
		
		ListMenu archiveApkFile = null;
		ArchiveCache.Compression archiveApkCodec = null;
		
		try
		{
			// Reuse the previous backup's APK if it has the same version code
			if (PrefUtils.getBackupAssumeApkIdenticalIfSameVersion(prefs)
					&& (archiveEntry != null))
			{
				final PropertyCache metadata = ArchiveCache.getDescriptor(archiveEntry);
				if (metadata != null)
				{
					if (Integer.toString(app.packageInfo.versionCode).equals(metadata.getValue(
							"app_version_code")))
					{
						final ApkInfo apkInfo = ArchiveCache.readApkInfo(metadata);
						if (apkInfo != null)
						{
							if (ArchiveCache.ArchiveEntry.getApkFileFor(app.packageName, apkInfo.md5,
									apkInfo.codec).isReadable())
							{
								Log.i(TAG, "Previous backup contains the exact same app version => assuming it's identical to current APK (fast path).");
								
								archiveApkFile = new ListMenu(entry.file
										, entry.selected, entry.enabled, apkInfo.md5);
								archiveApkCodec = apkInfo.codec;
							}
						}
					}
				}
			}
			
			// ------------------------
			// | Archive the APK file |
			// ------------------------
			
			StorageFile apkArchiveFile = null;
			
			if (archiveApkFile == null)
			{
				archiveApkFile = app.getInstalledApk(HashAlgorithm.MD5);
				archiveApkCodec = ArchiveCache.ArchiveEntry.findApkCodec(app, archiveApkFile.label);
				
				// Check if the archived file does not already exist...
				if (archiveApkCodec == null)
				{
					// ...if not, then compress it
					archiveApkCodec = zipLevel;
					apkArchiveFile = ArchiveCache.ArchiveEntry.getApkFileFor(app.packageName
							, archiveApkFile.label, zipLevel);
					final PipeTarget volume = apkArchiveFile.getVolumeInfo();
					
					final ShellCommand cmd = new ShellCommand(MainActivity.busybox + " cat \"" + archiveApkFile.file.getAbsolutePath()
							+ "\" | " + MainActivity.busybox + " " + ((ArchiveCache.Codec) ArchiveCache.codecs.get(zipLevel)).getCompressCommand()
							+ " > \"" + volume.getPath() + "\"");
					final int retApkZip = cmd.delegate.getLength();
					volume.await();
					
					// If compression failed, remove the partial file and fail
					if (retApkZip != 0)
					{
						apkArchiveFile.delete();
						throw new CommandFailedException();
					}
					else
					{
						assert(apkArchiveFile.isReadable());
					}
					
					if (apkArchiveFile.isLocalFile())
					{
						setMediaRwPermissions(apkArchiveFile.toFile(), false);
						MediaScanQueue.scanFile(apkArchiveFile.toFile());
					}
				}
			}
			
			// -------------------------
			// | Archive the ODEX file |
			// -------------------------
			
			String archiveOdexChecksum = null;
			ArchiveCache.Compression archiveOdexCodec = null;
			
			if (app.isSystemApp() && ((app.packageInfo.applicationInfo.flags
					& ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0))
			{
				final File apkFile = archiveApkFile.file;
				final String odexTempPath = BackupOps.findOdexFile(apkFile.getAbsolutePath());
				
				if (odexTempPath != null)
				{
					archiveOdexChecksum = BackupOps.computeChecksum(new File(odexTempPath)
							, HashAlgorithm.MD5);
					if (archiveOdexChecksum == null) throw new RuntimeException();
					archiveOdexCodec = ArchiveCache.ArchiveEntry.findOdexCodec(app, archiveOdexChecksum);
					
					if (archiveOdexCodec == null)
					{
						archiveOdexCodec = zipLevel;
						final StorageFile odexArchiveFile = ArchiveCache.ArchiveEntry.getOdexFileFor(app.packageName
								, archiveOdexChecksum, zipLevel);
						final PipeTarget volume = odexArchiveFile.getVolumeInfo();
						
						final ShellCommand cmd = new ShellCommand(MainActivity.busybox + " cat \"" + odexTempPath
								+ "\" | " + MainActivity.busybox + " " + ((ArchiveCache.Codec) ArchiveCache.codecs.get(zipLevel)).getCompressCommand()
								+ " > \"" + volume.getPath() + "\"");
						final int retOdexZip = cmd.delegate.getLength();
						volume.await();
						
						// If it fails, we'll need to clean up
						if (retOdexZip != 0)
						{
							if (apkArchiveFile != null) apkArchiveFile.delete();
							odexArchiveFile.delete();
							throw new CommandFailedException();
						}
						else
						{
							assert(odexArchiveFile.isReadable());
						}
						
						if (odexArchiveFile.isLocalFile())
						{
							setMediaRwPermissions(odexArchiveFile.toFile(), false);
							MediaScanQueue.scanFile(odexArchiveFile.toFile());
						}
					}
				}
			}
			
			return new ArchiveFiles(archiveApkFile, archiveApkCodec
					, archiveOdexChecksum, archiveOdexCodec);
		}
		catch (final CommandFailedException e)
		{
			throw e;
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Creates a new {@link ShellCommand} to recursively find all database files.
	 * @param dataDir Full path to the data directory of an app.
	 * @param dbDir   Full path to the database directory in {@code /dbdata}, only
	 *                searched if the device has one.
	 */
	public static ShellCommand createFindCommand(
			final String dataDir, final String dbDir)
	{
		String paths = "\"" + dataDir + "\"";
		if (MainActivity.hasDbData) paths += " \"" + dbDir + "\"";
		
		return new ShellCommand(MainActivity.busybox
				+ " find " + paths + " -type f -name \"*.db\"");
	}
	
	/**
	 * Sets the owners of the data directory and, if requested, of the database and
	 * shared preferences directories, and restores SELinux contexts of the data directory.
	 * @param uid    Owner user ID.
	 * @param gid    Owner group ID.
	 */
	static void setDataOwnership(final int uid, final int gid
			, final String dataPath, final boolean selinuxPerms, final boolean supportMixedDataPaths
			, final boolean hasDatabases, final String dbDir
			, final boolean hasPrefs, final String sharedPrefsDir)
	throws IOException
	{
		chownDirectory(dataPath, uid, gid, selinuxPerms, supportMixedDataPaths);
		restoreSeLinuxContextsOf(dataPath);
		
		if (hasDatabases)
		{
			chownDirectory(dbDir, uid, gid, selinuxPerms, supportMixedDataPaths);
		}
		
		if (hasPrefs)
		{
			chownDirectory(sharedPrefsDir, uid, gid
					, selinuxPerms, supportMixedDataPaths);
		}
	}
	
	/**
	 * Gives a file on the emulated storage to {@code media_rw}.
	 * @param internalData File to change.
	 * @param recursive    {@code TRUE} to set owners recursively.
	 */
	private static void setMediaRwPermissions(final File internalData, final boolean recursive)
	{
		// Only on Android 4.3 and later
		if (!AppEntry.isApiAtLeast(18)) return;
		
		final String externalData = getEmulatedDataPath(internalData);
		
		if (externalData != null)
		{
			ShellUtils.chown(new String[] { externalData }, "media_rw", "media_rw"
					, recursive);
		}
	}
	
	/**
	 * Restores SELinux context for a fixed path.
	 */
	public static void restoreSeLinuxContext(final String path)
	{
		assert(SelinuxSupport.isSelinuxSupported());
		
		final ShellCommand command =
				new ShellCommand("/system/bin/restorecon " + shellQuote(path));
		command.delegate.getLength();
	}
	
	/**
	 * Sets owner and group, recursively, for a given path.
	 * @param path       Directory path to work on.
	 * @param uid        Owner user ID.
	 * @param gid        Owner group ID.
	 * @param selinux    {@code TRUE} to also give the owner full access recursively.
	 * @param keepLibDir {@code TRUE} to leave the lib directory's owner unchanged.
	 */
	private static void chownDirectory(final String path
			, final int uid, final int gid, final boolean selinux
			, final boolean keepLibDir)
	{
		final String pathLibDir = path + "/" + StoragePaths.libDirName;
		final String libTempPath = path + "_tmp";
		
		// Move the lib directory out of the way
		if (keepLibDir)
		{
			movePath(pathLibDir, libTempPath);
		}
		
		new ShellCommand(MainActivity.busybox + " chown -hR " + uid + ":" + gid + " " + shellQuote(path)).delegate.getLength();
		
		// Put the lib directory back
		if (keepLibDir)
		{
			movePath(libTempPath, pathLibDir);
		}
		
		if (selinux)
		{
			new ShellCommand(MainActivity.busybox + " chmod -R u+rwx " + shellQuote(path)).delegate.getLength();
		}
	}
	
	/**
	 * Deletes the data directory of the package, its Data2SD target if any and,
	 * if the device has one, its {@code /dbdata} database directory.
	 * @param app An instance of {@link AppEntry} related to the application.
	 */
	public static void deleteAppData(final AppEntry app)
	{
		final String dataDir = app.getDataDir();
		
		// First remove the target of a Data2SD link
		final String dataPath = findDataPartitionPath(dataDir);
		if (dataPath != null)
		{
			deletePath(dataPath);
		}
		
		deletePath(dataDir);
		
		if (MainActivity.hasDbData)
		{
			deletePath("/dbdata/databases/" + app.packageName);
		}
		
		app.installed = false;
	}
	
	/**
	 * Reloads the package information and, if the app's UID differs from {@code oldUid},
	 * gives its data to the new UID.
	 */
	static void fixDataOwnershipAfterReinstall(final AppEntry app, final int oldUid, final Context context)
	{
		AddonInstaller.waitForPackageOptional(app, true, context.getPackageManager(), context);
		
		final int uid = app.getUid();
		if (uid != oldUid)
		{
			final String dataDir = app.getDataDir();
			final String dbDir = "/dbdata/databases/" + app.packageName;
			final String sharedPrefsDir = "/dbdata/shared_prefs/" + app.packageName;
			final boolean hasDatabases = MainActivity.hasDbData && ShellUtils.pathExists(dbDir);
			final boolean hasPrefs = MainActivity.hasPrefsData && ShellUtils.pathExists(sharedPrefsDir);
			
			try
			{
				setDataOwnership(uid, uid, dataDir, false, true, hasDatabases, dbDir, hasPrefs, sharedPrefsDir);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Copies the installed APK to the install file, removes the app while keeping its
	 * data and then runs a {@link BackupTask}. If the APK has no certificates,
	 * only {@code runFailed} is run.
	 * @param app        {@link AppEntry} containing the package
	 * @param runAfter   Runnable to be executed after the operation
	 * @param runFailed  Runnable to be executed <b>only</b> if the APK file is not properly signed
	 * @param activity   Current activity
	 * @param prefs      Current settings
	 */
	public static void backupIfSigned(final AppEntry app
			, final Runnable runAfter
			, final Runnable runFailed
			, final Activity activity
			, final SharedPreferences prefs)
	{
		// The queue of actions to perform at the end of the method
		final Vector<Runnable> runAfterQueue = new Vector<Runnable>();
		runAfterQueue.add(runAfter);
		
		final ListMenu installedApk = app.getInstalledApk(0);
		
		// if app isn't installed then nothing to do
		if (installedApk != null)
		{
			final boolean isInvalid = isApkMissingCertificates(installedApk.file, activity);
			Log.i(TAG, (isInvalid ? "APK is not properly signed: " : "APK seems properly signed: ")
					+ installedApk.file.getAbsolutePath());
			
			if (isInvalid)
			{
				runFailed.run();
				return;
			}
			
			final String tempApk = ArchiveCache.getInstallApkFile(
					false, activity).getAbsolutePath();
			
			{
				copyPath(installedApk.file.getAbsolutePath(), tempApk);
				ChmodHelper.chmod("644", tempApk);
				
				final int appUid = app.getUid();
				final Map<String, String> marketData = MarketDatabase.getRecord(app.packageName);
				
				backupApk(app, true, null
						, new BackupTask(tempApk, marketData, app, prefs, appUid, activity, runAfter)
						, activity, prefs);
				
				return;
			}
		}
		
		// Do actions
		PackageActions.runQueued(runAfterQueue);
	}
	
	/**
	 * Copies a backup APK whose parent is in ROM, together with its cache file, and
	 * queues a {@link PrepareRestoreRunnable}. If the ROM partition lacks space, only
	 * {@code runFailed} is run.
	 * @param app       {@link AppEntry} containing the package
	 * @param runAfter  Runnable to be executed after the operation
	 * @param runFailed Runnable to be executed <b>only</b> if there isn't enough space
	 * @param context   Current context
	 * @param prefs     Current settings
	 */
	public static void restoreSystemApkWithOdex(final AppEntry app
			, final Runnable runAfter
			, final Runnable runFailed
			, final Context context
			, final SharedPreferences prefs)
	{
		// The queue of actions to perform at the end of the method
		final Vector<Runnable> runAfterQueue = new Vector<Runnable>();
		runAfterQueue.add(runAfter);
		
		final ListMenu backupApk = app.getBackupApk(0);
		
		if ((backupApk != null) && (backupApk.parent != null))
		{
			final String apkPath = backupApk.file.getAbsolutePath();
			final String odexPath = backupApk.parent.file.getAbsolutePath();
			
			final String partitionPath;
			if (odexPath.startsWith("/system/"))
			{
				partitionPath = StoragePaths.systemPath;
			}
			else if (odexPath.startsWith("/vendor/app/"))
			{
				partitionPath = StoragePaths.systemVendorPath;
			}
			else
			{
				partitionPath = null;
			}
			if (partitionPath == null) throw new RuntimeException(
					"The system APK file is supposed to be in ROM.");
			
			// Check for storage space
			final StatFs volumeStats = new StatFs(partitionPath);
			final long freeSpace = ((long) volumeStats.getFreeBlocks() * volumeStats.getBlockSize())
				- (1024 * 1024);  // just to be safe
			
			if (backupApk.file.length() > freeSpace)
			{
				runFailed.run();
				return;
			}
			
			// Save the original frozen state of the app
			final boolean frozenState = app.frozen;
			
			{
				// Where to save the APK file
				final File installFile = ArchiveCache.getInstallApkFile(false, context);
				final String tempApk = installFile.getAbsolutePath();
				
				final String systemOdexPath = PathUtils.getCachePathFor(apkPath);
				final String userOdexPath = PathUtils.getCachePathFor(odexPath);
				
				// Copy the file
				copyPath(apkPath, tempApk);
				ChmodHelper.chmod("644", tempApk);
				
				// Copy the cache file
				copyPath(systemOdexPath, userOdexPath);
				ChmodHelper.chmod("644", userOdexPath);
				
				final int appUid = app.getUid();
				final Map<String, String> marketData = MarketDatabase.getRecord(app.packageName);
				
				final PrepareRestoreRunnable prepareRestoreRunnable = new PrepareRestoreRunnable(
						app, prefs, context, installFile
						, marketData, appUid, frozenState
						, runAfterQueue, runAfter, odexPath);
				
				final Vector<Runnable> uninstallQueue = new Vector<Runnable>();
				uninstallQueue.add(prepareRestoreRunnable);
				PackageActions.runQueued(uninstallQueue);
				
				return;
			}
		}
		
		// Do actions
		PackageActions.runQueued(runAfterQueue);
	}
	
	/**
	 * Kills the app and deletes its cache directories, including those of its data profiles.
	 * @param app    App whose cache to delete.
	 * @param backup Unused.
	 */
	public static void deleteAppDirectories(final AppEntry app
			, final boolean backup)
	{
		ProcessManager.killApp(app);
		
		final ArrayList<String> folders = new ArrayList<String>();
		folders.add(app.getDataDir() + "/" + StoragePaths.cacheDirName);
		
		if (ProfileUtils.hasProfiles(app.packageName))
		{
			for (final String profile : ProfileUtils.listProfilesIn(app.packageName))
			{
				final String absPath = ProfileUtils.getProfilesDir(app) + "/"
					+ profile + "/" + StoragePaths.cacheDirName;
				
				folders.add(absPath);
			}
		}
		
		for (final String cacheDir: folders)
		{
			ShellUtils.deleteTree(cacheDir);
		}
	}
	
	/**
	 * Uninstalls the app through {@link PackageActions} and then runs {@code runAfter}.
	 */
	public static void backupAppData(final AppEntry app
			, final boolean backupIfSigned, final Runnable runAfter, final SharedPreferences prefs)
	{
		try
		{
			final Vector<Runnable> actionsQueue = new Vector<Runnable>();
			actionsQueue.add(runAfter);
			
			PackageActions.uninstall(app, backupIfSigned, false
					, actionsQueue, prefs);
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
		catch (final InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes an APK file, its ODEX file and, if enabled, its native libraries in ROM.
	 * @param app      App the APK belongs to.
	 * @param keepData {@code FALSE} to also delete the app's data.
	 * @param apkPath  APK file to be removed.
	 * @param prefs    Current settings.
	 */
	public static void removeOldApk(final AppEntry app, final boolean keepData
			, final String apkPath, final SharedPreferences prefs)
	{
		assert(apkPath.endsWith(".apk"));
		final String odexPath = apkPath.substring(0, apkPath.length() - 4) + ".odex";
		
		try
		{
			final ArrayList<String> pathsToDelete = new ArrayList<String>();
			
			// Both APK and ODEX files must always be deleted
			pathsToDelete.add(apkPath);
			pathsToDelete.add(odexPath);
			
			// Native libraries that were put into the ROM
			if (PrefUtils.getPutSystemAppNativeLibsInRom(prefs))
			{
				for (final String file: ShellUtils.findNativeLibraryEntries(new File(apkPath), true))
				{
					pathsToDelete.add(
							"/system/lib/" + file.substring(file.lastIndexOf('/') + 1));
				}
			}
			
			// Partitions that must be writable during deletion
			final HashSet<String> systemPartitions = BackupOps.getSystemPartitions(pathsToDelete);
			
			BackupOps.remountAllReadWrite(systemPartitions);
			ShellUtils.removePaths(pathsToDelete);
			
			// A system app in its own folder: delete the entire folder
			if (AppEntry.isLollipopOrLater())
			{
				final File rootPath = (new File(apkPath)).getParentFile();
				if (BackupOps.isSystemAppPath(rootPath.getAbsolutePath()))
				{
					ShellUtils.deleteTree(rootPath.getAbsolutePath());
				}
			}
			
			BackupOps.remountAllReadOnly(systemPartitions);
			
			if (!keepData)
			{
				BackupOps.deleteAppData(app);
			}
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes an app's APK. Updated system apps are uninstalled through
	 * {@link PackageActions}, other apps have their APK files removed directly.
	 * @param app        {@link AppEntry} containing the package
	 * @param backupData {@code TRUE} to keep the app's data
	 * @param backupApk  APK file to remove, or {@code null} to use the app's backup file
	 * @param runAfter   Runnable to be executed after the operation
	 * @param context    Current context
	 * @param prefs      Current settings
	 */
	public static void backupApk(final AppEntry app
			, final boolean backupData, final String backupApk
			, final Runnable runAfter
			, final Context context
			, final SharedPreferences prefs)
	{
		// The queue of actions to perform at the end of the method
		final Vector<Runnable> runAfterQueue = new Vector<Runnable>();
		
		if (!backupData) runAfterQueue.add(new ReloadRunnable(app));
		runAfterQueue.add(runAfter);
		
		String apkFileString = backupApk;
		
		if (apkFileString == null)
		{
			final ListMenu tempApk = app.getBackupFile(0);
			
			if (tempApk != null)
			{
				apkFileString = tempApk.file.getAbsolutePath();
			}
		}
		
		if (apkFileString != null)
		{
			if ((app.packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
			{
				try
				{
					// The first runnable waits for the uninstall to finish
					final Vector<Runnable> uninstallQueue = new Vector<Runnable>();
					uninstallQueue.add(new WaitForPackageRunnable(
							app, context, backupData, apkFileString, prefs));
					
					uninstallQueue.addAll(runAfterQueue);
					
					PackageActions.uninstall(app, backupData, true
							, uninstallQueue, prefs);
					return;
				}
				catch (final IOException e)
				{
					e.printStackTrace();
				}
				catch (final InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				removeOldApk(app, backupData, apkFileString, prefs);
			}
		}
		
		// Do actions
		PackageActions.runQueued(runAfterQueue);
	}
	
	/**
	 * Backs up an app's data (and, if enabled, its external data) into a new archive,
	 * then archives its APK and writes the archive's properties.
	 * @param  app             Application to backup.
	 * @param  force           {@code TRUE} to stop the app during the backup.
	 * @param  apkCompression  Compression to use for the APK and ODEX files.
	 * @param  dataCompression Compression to use for the data archive.
	 * @param  backupId        Properties to write with the archive; extended during the backup.
	 * @param  context         Current context.
	 * @param  prefs           Preferences to use.
	 * @throws CommandFailedException Backup command failed.
	 * @throws CancelledException     Backup has been cancelled.
	 */
	public static void performBackup(final AppEntry app
			, final boolean force
			, final ArchiveCache.Compression apkCompression
			, final ArchiveCache.Compression dataCompression
			, final Map<String, String> backupId
			, final Context context
			, final SharedPreferences prefs)
	throws CommandFailedException, CancelledException
	{
		try
		{
			final long timestamp = System.currentTimeMillis();
			
			// The latest existing archive, if any
			final SortedMap<Long, ArchiveCache.ArchiveEntry> archives
					= ArchiveCache.getArchives(app.packageName);
			final ArchiveCache.ArchiveEntry prevArchive = archives.isEmpty() ? null : archives.get(archives.lastKey());
			
			final ArchiveCache.ArchiveEntry archive = new ArchiveCache.ArchiveEntry(app.packageName, timestamp, dataCompression);
			ArchiveCache.addArchiveToCache(archive);
			
			if (force) ProcessManager.setStopped(app, true);
			
			final AppEntry.BackupFiles dataPaths = app.getBackupFiles(false);
			
			if (DropboxClient.needsSettingsWorkaround(app))
			{
				DropboxClient.writeAndroidIdFile(app);
			}
			
			final StorageFile backupFile = archive.getFile(false);
			final BackupWriter writer;
			final StorageFile targetFile;
			
			if (PrefUtils.getBackupsCryptoEnabled(prefs)
					 && (PrefUtils.getBackupsCryptoKeyPair(prefs) != null))
			{
				// Write the encrypted archive through the writer
				writer = new BackupWriter(backupFile, context);
				targetFile = writer.getEncryptedFile();
			}
			else
			{
				writer = null;
				targetFile = backupFile;
			}
			
			final PipeTarget archiveTarget = targetFile.getVolumeInfo();
			
			final String writeVia = MainActivity.busybox + " " + ((ArchiveCache.Codec) ArchiveCache.codecs.get(archive.codec)).getCompressCommand()
					+ " > \"" + archiveTarget.getPath() + "\"";
			
			// Link to the external data, if it is backed up
			String externalDataDir = null;
			
			final File sdcardRoot = StorageUtils.getMountedExternalStorage();
			if (!app.isRestorable() && (sdcardRoot != null))
			{
				final File appDirInSdcard = new File(sdcardRoot
						, "Android/data/" + app.packageName);
				
				if (appDirInSdcard.isDirectory())
				{
					final String externalDataFolder = appDirInSdcard.getAbsolutePath();
					
					final ExternalDataMode ext = PrefUtils.getBackupAppExternalData(prefs);
					boolean shouldBackupExternalData;
					switch (ext)
					{
					case DISABLED_ALWAYS:
						shouldBackupExternalData = false;
						break;
						
					case ENABLED_ALWAYS:
						shouldBackupExternalData = true;
						break;
						
					case ENABLED_IF_SMALLER_THAN_MB:
					{
						final long externalSize = ShellUtils.diskUsageOrZero(externalDataFolder);
						final long backupExternalDataMaxSize = ((long) PrefUtils
								.getBackupAppExternalDataMaxSize(prefs)) << 10;
						shouldBackupExternalData = (externalSize < backupExternalDataMaxSize);
						Log.i(TAG, "Size of external data = " + externalSize + " kB"
								+ ", Max allowed size = " + backupExternalDataMaxSize + " kB"
								+ " => Will backup external data = " + shouldBackupExternalData);
						break;
					}
						
					case ENABLED_IF_IN_LABEL:
					case ENABLED_IF_NOT_IN_LABEL:
					{
						final String labelId = PrefUtils.getBackupAppExternalDataLabel(prefs);
						if (labelId.equals(""))
						{
							shouldBackupExternalData = false;
						}
						else
						{
							shouldBackupExternalData = LabelStore.hasLabel(
									new BackupItem(BackupItem.BackupKind.TITANIUM_BACKUP
											, Long.parseLong(labelId), null, 0)
									, app.packageName, context);
						}
						// Invert the result for ENABLED_IF_NOT_IN_LABEL
						if (ext != ExternalDataMode.ENABLED_IF_IN_LABEL)
						{
							shouldBackupExternalData = !shouldBackupExternalData;
						}
						
						Log.i(TAG, "Will backup external data *if* app is in label (id=" + labelId
								+ ") => " + shouldBackupExternalData);
						
						break;
					}
						
					default:
						throw new RuntimeException();
					}
					
					if (shouldBackupExternalData)
					{
						Log.i(TAG, "Backup will include external data for app: \"" + app.packageName + "\"");
						
						backupId.put("has_external_data", "1");
						externalDataDir = StoragePaths.dataPath + ".external." + app.packageName;
						ShellUtils.createLink(externalDataFolder, externalDataDir, false);
					}
				}
			}
			
			// Link to the data directory if it lives on expanded storage
			String configurationDirDup = null;
			final String configurationDir = app.getDataDir();
			if (AppEntry.isOnExpandStorage(configurationDir))
			{
				configurationDirDup = StoragePaths.dataPath + app.packageName;
				ShellUtils.createLink(configurationDir, configurationDirDup, false);
			}
			
			// Paths to archive
			final StringBuilder sb = new StringBuilder();
			
			for (final String path : dataPaths.paths)
			{
				sb.append(" \"").append(path).append("\"");
			}
			
			if (externalDataDir != null)
			{
				sb.append(" \"").append(externalDataDir).append("/.\"");
			}
			
			// Set by the backup thread when the backup is cancelled
			final boolean[] cancelled = new boolean[] { false };
			
			final ExtraInfo.DataType appDrivenE = app.getExtraInfo();
			String backupCommand;
			final FifoPipe appInterfacePipe;
			
			if (appDrivenE != null)
			{
				// The data is written into a pipe by a separate thread
				appInterfacePipe = new FifoPipe(context);
				new BackupThread(appInterfacePipe, appDrivenE, context, cancelled).start();
				backupCommand =
						MainActivity.busybox + " cat \"" + appInterfacePipe.file.getAbsolutePath() + "\"";
			}
			else
			{
				appInterfacePipe = null;
				
				backupCommand =
						MainActivity.busybox + " tar -c";
				
				if (PrefUtils.getBackupFollowSymlinks(prefs))
				{
					backupCommand += " -h";
				}
				
				backupCommand += sb.toString();
				
				if (!app.isRestorable())
				{
					// Always exclude the lib directory
					backupCommand += " --exclude \"" + StoragePaths.dataPathRelative + app.packageName + "/./"
							+ StoragePaths.libDirName + '\"';
					
					if (!PrefUtils.getBackupAppCache(prefs))
					{
						backupCommand += " --exclude \"" + StoragePaths.dataPathRelative
								+ app.packageName
								+ "/./" + StoragePaths.cacheDirName + '\"';
					}
					
					// Optional exclusions for specific apps
					if ("com.google.android.apps.books".equals(app.packageName)
							&& PrefUtils.getExcludeGooglePlayBooks(prefs))
					{
						backupCommand += " --exclude \"" + StoragePaths.dataPathRelative
								+ app.packageName + "/./files/accounts\"";
					}
					else if ("com.google.android.apps.maps".equals(app.packageName)
							&& PrefUtils.getExcludeGoogleMaps(prefs))
					{
						backupCommand += " --exclude \"" + StoragePaths.dataPathRelative
								+ app.packageName + "/./files/users\"";
					}
					else if ("com.google.android.apps.photos".equals(app.packageName)
							&& PrefUtils.getExcludeGooglePhotos(prefs))
					{
						backupCommand += " --exclude \"" + StoragePaths.dataPathRelative
								+ app.packageName + "/./files/shadowcopies\"";
					}
					else if ("com.google.android.music".equals(app.packageName)
							&& PrefUtils.getExcludeGooglePlayMusic(prefs))
					{
						for (final String pattern : new String[] { "music", "artwork", "artwork2" })
						{
							backupCommand += " --exclude \"" + StoragePaths.dataPathRelative
									+ app.packageName + "/./files/" + pattern + '\"';
						}
					}
					else if ("com.google.android.apps.magazines".equals(app.packageName)
							&& PrefUtils.getExcludeGooglePlayMagazines(prefs))
					{
						for (final String pattern : new String[] { "blobs.*", "store.3" })
						{
							backupCommand += " --exclude \"" + StoragePaths.dataPathRelative
									+ app.packageName + "/./files/" + pattern + '\"';
						}
					}
					else if ("com.android.providers.media".equals(app.packageName)
							&& PrefUtils.getExcludeMediaStorage(prefs))
					{
						for (final String database : new String[] { "internal.db*", "external-*.db*" })
						{
							backupCommand += " --exclude \"" + StoragePaths.dataPathRelative
									+ app.packageName + "/./" + StoragePaths.databasesDirName + "\"/" + database;
						}
					}
				}
			}
			
			// Finally complete the command with the compression command.
			backupCommand += " | " + writeVia;
			
			boolean failed = false;
			final ShellCommand command = new ShellCommand(backupCommand);
			
			if (writer != null)
			{
				try
				{
					writer.finish();
				}
				catch (final IOException e)
				{
					failed = true;
				}
			}
			
			if (!failed)
			{
				failed = (command.delegate.getLength() != 0);
			}
			
			// wait for the compression process to finish
			if (!failed)
			{
				archiveTarget.await();
			}
			
			if (appInterfacePipe != null)
			{
				appInterfacePipe.file.delete();
				appInterfacePipe.file = null;
			}
			
			// Delete the temporary links
			if (externalDataDir != null)
			{
				ShellUtils.removePaths(Arrays.asList(new String[] { externalDataDir }));
			}
			
			if (configurationDirDup != null)
			{
				ShellUtils.removePaths(Arrays.asList(new String[] { configurationDirDup }));
			}
			
			if (DropboxClient.needsSettingsWorkaround(app))
			{
				DropboxClient.deleteAndroidIdFile(app);
			}
			
			if (force)
			{
				ProcessManager.setStopped(app, false);
			}
			
			if (!failed && !cancelled[0])
			{
				ArchiveFiles files;
				
				try
				{
					files = prepareBackupFiles(app, apkCompression, prevArchive, prefs);
				}
				catch (final CommandFailedException e)
				{
					backupFile.delete();
					ArchiveCache.removeArchiveFromCache(archive);
					
					throw e;
				}
				
				final Map<String, String> marketData = (files != null)
						&& PrefUtils.getBackupMarketEntry(prefs)
						? MarketDatabase.getRecord(app.packageName) : null;
				
				try
				{
					final StorageFile propertiesFile = ArchiveCache.writeArchiveProperties(
							app, archive, dataPaths, files, marketData, backupId, context);
					
					if (propertiesFile.isLocalFile())
					{
						MediaScanQueue.scanFile(propertiesFile.toFile());
					}
				}
				catch (final CommandFailedException e)
				{
					backupFile.delete();
					ArchiveCache.removeArchiveFromCache(archive);
					
					throw e;
				}
				
				if (backupFile.isLocalFile())
				{
					// An encrypted archive keeps its owners
					if (writer == null)
					{
						setMediaRwPermissions(backupFile.toFile(), false);
					}
					MediaScanQueue.scanFile(backupFile.toFile());
				}
				
				// Prune old archives
				final int versionsToKeep = PrefUtils.getMaxBackupsPerApp(prefs);
				ArchiveCache.pruneArchives(app, versionsToKeep);
				return;
			}
			
			// Failed or cancelled: remove the archive
			backupFile.delete();
			ArchiveCache.removeArchiveFromCache(archive);
			
			if (cancelled[0])
			{
				throw new CancelledException();
			}
			throw new CommandFailedException();
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			throw new CommandFailedException();
		}
		catch (final InterruptedException e)
		{
			e.printStackTrace();
			throw new CommandFailedException();
		}
	}
	
	/**
	 * Checks whether {@code pm install} rejects an APK file for having no certificates.
	 * Only done if the restore mode is {@code SYNC} or {@code ASYNC}.
	 * @param apkFile  APK file to check.
	 * @param activity Current activity.
	 */
	private static boolean isApkMissingCertificates(final File apkFile, final Activity activity)
	{
		boolean result = false;
		final PackageActions.ExecutionMode execMode = PrefUtils.getRestoreMode(
				PreferenceManager.getDefaultSharedPreferences(activity));
		
		if ((execMode == PackageActions.ExecutionMode.SYNC) || (execMode == PackageActions.ExecutionMode.ASYNC))
		{
			try
			{
				final FifoPipe fifo = new FifoPipe(activity);
				final ShellCommand command = new ShellCommand(SelinuxSupport.SelinuxAppType.PM, MainActivity.pmCommand
						+ " install \""
						+ apkFile.getAbsolutePath()
						+ "\" >/dev/null 2>\""
						+ fifo.file.getAbsolutePath() + "\" &");
				
				final BufferedReader reader = new BufferedReader(new InputStreamReader(fifo.openInputStream()));
				command.delegate.getLength();
				
				// The second line holds the result
				reader.readLine();
				final String resultLine = reader.readLine();
				reader.close();
				
				result = "Failure [INSTALL_PARSE_FAILED_NO_CERTIFICATES]".equals(resultLine);
				
				fifo.file.delete();
				fifo.file = null;
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Restore modes.
	 */
	public static final class RestoreMode
	{
		/**
		 * Restore from the archive passed as source.
		 */
		public static final int FROM_BACKUP = 1;
		
		/**
		 * Restore from the archive passed as source, using its uncached descriptor.
		 */
		public static final int FROM_PREVIOUS = 2;
		
		/**
		 * Restore from a {@link BackupSource}.
		 */
		public static final int FROM_SOURCE = 3;
		
		private static final int[] VALUES = { FROM_BACKUP, FROM_PREVIOUS, FROM_SOURCE };
		
		protected RestoreMode()
		{
		}
	}
	
	/**
	 * Restores application data from an archive or an extracted source.
	 * @param  app     App to restore.
	 * @param  mode    One of the {@link RestoreMode} values.
	 * @param  source  An {@link ArchiveEntry} or a {@link BackupSource}, depending on {@code mode}.
	 * @param  context Current context.
	 * @return         {@code TRUE} if successful, {@code FALSE} if it failed.
	 */
	public static boolean restoreAppData(final AppEntry app
			, final int mode, final Object source, final Context context)
	{
		final ArchiveCache.ArchiveEntry snapshot;
		final BackupSource backupSource;
		
		if ((mode != RestoreMode.FROM_BACKUP) && (mode != RestoreMode.FROM_PREVIOUS))
		{
			snapshot = null;
			backupSource = (BackupSource) source;
		}
		else
		{
			snapshot = (ArchiveCache.ArchiveEntry) source;
			backupSource = null;
		}
		
		if ((app.packageInfo == null) && !app.isRestorable()) return false;
		
		// check for encryption and get the password, if necessary
		StorageFile dataSource;
		final ArmorHeader header;
		final String cryptoPassword;
		
		if ((mode != RestoreMode.FROM_BACKUP) && (mode != RestoreMode.FROM_PREVIOUS))
		{
			dataSource = null;
			header = null;
			cryptoPassword = null;
		}
		else
		{
			dataSource = snapshot.getFile(mode == RestoreMode.FROM_PREVIOUS);
			header = ArmorHeader.parse(dataSource);
			
			if (header != null)
			{
				cryptoPassword = PassphraseActivity.findPassphrase(header
						, app.name
						, context.getString(R.string.please_enter_keypair_password)
						, context);
			}
			else
			{
				cryptoPassword = null;
			}
			
			if ((header != null) && (cryptoPassword == null))
			{
				return false;
			}
		}
		
		final int appUid = app.getUid();
		
		try
		{
			final int processUid = appUid;
			final int processGid = appUid;
			
			// parse archive properties
			final PropertyCache metadata;
			if (mode == RestoreMode.FROM_BACKUP)
			{
				metadata = ArchiveCache.getDescriptor(snapshot);
			}
			else if (mode == RestoreMode.FROM_PREVIOUS)
			{
				metadata = ArchiveCache.getDescriptorNoCache(snapshot);
			}
			else
			{
				metadata = backupSource.metadata;
			}
			
			// compute paths
			final String confName = StoragePaths.dataPath + app.packageName;
			final String confNameDup = StoragePaths.dataPath + "." + app.packageName;
			
			final boolean private_has_database = (metadata != null) && "1".equals(
					metadata.getValue("has_dbdata"));
			final boolean jellybean_wants_dbdata = (metadata != null) && "1".equals(
					metadata.getValue("has_prefsdata_jpu"));
			
			String databasesDir = null;
			String databasesDirDup = null;
			if (MainActivity.hasDbData || private_has_database)
			{
				databasesDir = "/dbdata/databases/" + app.packageName;
				databasesDirDup = "/dbdata/databases/." + app.packageName;
			}
			
			final boolean jellybean_exists = (metadata != null) && "1".equals(metadata.getValue("has_prefsdata"));
			
			String sharedPrefsDir = null;
			String prefsDirDup = null;
			if (MainActivity.hasPrefsData || jellybean_exists)
			{
				sharedPrefsDir = "/dbdata/shared_prefs/" + app.packageName;
				prefsDirDup = "/dbdata/shared_prefs/." + app.packageName;
			}
			
			final boolean was_system_app = (metadata != null) && "1".equals(metadata.getValue("app_is_system"));
			final boolean is_system_app = (app.packageInfo != null) && app.isSystemApp();
			
			Log.d(TAG, "Backup: was system app    = " + was_system_app);
			Log.d(TAG, "Backup: has_dbdata        = " + private_has_database);
			Log.d(TAG, "Backup: has_prefsdata_jpu = " + jellybean_wants_dbdata);
			Log.d(TAG, "Backup: has_prefsdata     = " + jellybean_exists);
			Log.d(TAG, "Device: is system app     = " + is_system_app);
			Log.d(TAG, "Device: has_dbdata        = " + MainActivity.hasDbData);
			Log.d(TAG, "Device: has_prefsdata_jpu = " + MainActivity.hasPrefsDataJpu);
			Log.d(TAG, "Device: has_prefsdata     = " + MainActivity.hasPrefsData);
			
			// Move the current data out of the way
			final String configurationDir = app.getDataDir();
			if (!app.isRestorable())
			{
				movePath(configurationDir, confNameDup);
				if (MainActivity.hasDbData)
				{
					movePath(databasesDir, databasesDirDup);
				}
				if (MainActivity.hasPrefsData)
				{
					movePath(sharedPrefsDir, prefsDirDup);
				}
			}
			
			// Command that writes the decompressed archive to stdout
			BackupRestorer restorer = null;
			PipeTarget volume = null;
			String decompressCommand = null;
			if ((mode == RestoreMode.FROM_BACKUP) || (mode == RestoreMode.FROM_PREVIOUS))
			{
				if (header != null)
				{
					restorer = new BackupRestorer(dataSource, header, cryptoPassword, context);
					dataSource = restorer.getDecryptedFile();
				}
				
				volume = dataSource.getVolume();
				decompressCommand = MainActivity.busybox + " cat \"" + volume.getPath() + "\" | "
						+ MainActivity.busybox + " " + ((ArchiveCache.Codec) ArchiveCache.codecs.get(snapshot.codec)).getDecompressCommand();
			}
			
			// Where the shared preferences and databases are in the backup and where they go
			String extractTo = "/";
			final String archivePrefsDir = confName + "/" + StoragePaths.sharedPrefsDirName;
			final String dataPrefsDir = configurationDir + "/" + StoragePaths.sharedPrefsDirName;
			String destinationSharedPrefsDir = databasesDir + "/" + StoragePaths.sharedPrefsDirName;
			final String sourceSharedPrefsDir = jellybean_wants_dbdata ? destinationSharedPrefsDir
					: jellybean_exists ? sharedPrefsDir : archivePrefsDir;
			if (!MainActivity.hasPrefsDataJpu)
			{
				destinationSharedPrefsDir = MainActivity.hasPrefsData ? sharedPrefsDir : dataPrefsDir;
			}
			
			String sourceDatabasesDir = confName + "/" + StoragePaths.databasesDirName;
			String destinationDatabasesDir = configurationDir + "/" + StoragePaths.databasesDirName;
			if (private_has_database && was_system_app)
			{
				sourceDatabasesDir = databasesDir;
			}
			if (MainActivity.hasDbData && is_system_app)
			{
				destinationDatabasesDir = databasesDir;
			}
			
			final boolean need_to_relocate_data;
			if ((mode != RestoreMode.FROM_BACKUP) && (mode != RestoreMode.FROM_PREVIOUS))
			{
				need_to_relocate_data = true;
				extractTo = backupSource.path;
			}
			else
			{
				need_to_relocate_data = !app.isRestorable()
						&& (!destinationSharedPrefsDir.equals(sourceSharedPrefsDir)
								|| !destinationDatabasesDir.equals(sourceDatabasesDir)
								|| !configurationDir.equals(confName));
				
				// Extract into a temporary directory if the data must be moved afterwards
				if (need_to_relocate_data)
				{
					extractTo = StoragePaths.dataPath + "._" + app.packageName;
					ShellUtils.makeDirectory(extractTo);
				}
				
				String externalLink = null;
				File externalDir = null;
				
				// Set by the restore thread when the restore is cancelled
				final boolean[] cancelled = new boolean[] { false };
				
				final ExtraInfo.DataType appDrivenE = app.getExtraInfo();
				String restoreCommand;
				FifoPipe appInterfacePipe = null;
				if (appDrivenE != null)
				{
					// The data is read from a pipe by a separate thread
					appInterfacePipe = new FifoPipe(context);
					new RestoreThread(appInterfacePipe, appDrivenE, context, cancelled).start();
					restoreCommand = decompressCommand + " > \"" + appInterfacePipe.file.getAbsolutePath() + "\"";
				}
				else
				{
					restoreCommand = decompressCommand + " | " + MainActivity.busybox + " tar -C \"" + extractTo + "\" -x";
					
					if (!app.isRestorable())
					{
						restoreCommand += " --exclude " + StoragePaths.dataPathRelative + app.packageName
								+ "/" + StoragePaths.libDirName;
						restoreCommand += " --exclude " + StoragePaths.dataPathRelative + app.packageName
								+ "/./" + StoragePaths.libDirName;
					}
					
					if (DropboxClient.isSettingsProvider(app))
					{
						restoreCommand += " --exclude " + StoragePaths.dataPathRelative + app.packageName
								+ "/./" + DropboxClient.getAndroidIdFileName();
					}
					
					if ((metadata != null) && "1".equals(metadata.getValue("has_external_data")))
					{
						final File sdcardRoot = StorageUtils.getMountedExternalStorage();
						final String externalNameDup = StoragePaths.dataPath + ".external." + app.packageName;
						
						if (PrefUtils.getRestoreAppExternalData(
								PreferenceManager.getDefaultSharedPreferences(context)) && (sdcardRoot != null))
						{
							Log.i(TAG, "Will restore external data from backup for: \""
									+ app.packageName + "\"");
							
							// Extract the external data through a link to a fresh directory
							externalLink = externalNameDup;
							externalDir = new File(sdcardRoot, "Android/data/" + app.packageName);
							final String externalPath = externalDir.getAbsolutePath();
							ShellUtils.deleteTree(externalPath);
							externalDir.mkdirs();
							ShellUtils.createLink(externalPath, externalLink, false);
						}
						else
						{
							Log.i(TAG, "Will not restore external data from backup for: \""
									+ app.packageName + "\"");
							
							restoreCommand += " --exclude " + externalNameDup.substring(1);
						}
					}
				}
				
				new ShellCommand(restoreCommand).delegate.getLength();
				
				if (volume != null)
				{
					volume.await();
				}
				
				if (restorer != null)
				{
					restorer.finish();
				}
				
				if (appInterfacePipe != null)
				{
					appInterfacePipe.file.delete();
					appInterfacePipe.file = null;
				}
				
				if (cancelled[0])
				{
					return false;
				}
				
				if (externalLink != null)
				{
					ShellUtils.removePaths(Arrays.asList(new String[] { externalLink }));
					setMediaRwPermissions(externalDir, true);
				}
			}
			
			Log.d(TAG, "Data structure is " + (need_to_relocate_data ? "different" : "identical") + ".");
			
			if (need_to_relocate_data)
			{
				final String sharedPrefsDirFrom = extractTo + "/" + StoragePaths.sharedPrefsDirName;
				Log.d(TAG, "shared_prefs: \"" + sourceSharedPrefsDir + "\" => \""
						+ destinationSharedPrefsDir + "\"");
				ShellUtils.moveFile(extractTo + sourceSharedPrefsDir, sharedPrefsDirFrom);
				
				final String databasesDirFrom = extractTo + "/" + StoragePaths.databasesDirName;
				Log.d(TAG, "databases: \"" + sourceDatabasesDir + "\" => \""
						+ destinationDatabasesDir + "\"");
				ShellUtils.moveFile(extractTo + sourceDatabasesDir, databasesDirFrom);
				
				// Move the data to its target path
				ShellUtils.moveFile(extractTo + confName, configurationDir);
				
				// Next move databases and shared preferences to their place
				ShellUtils.moveFile(databasesDirFrom, destinationDatabasesDir);
				if (MainActivity.hasDbData && MainActivity.hasPrefsDataJpu)
				{
					ShellUtils.chmodRecursive("755", new String[] { databasesDir });
				}
				
				ShellUtils.moveFile(sharedPrefsDirFrom, destinationSharedPrefsDir);
				
				// Remove the temporary extraction directory
				if ((mode == RestoreMode.FROM_BACKUP) || (mode == RestoreMode.FROM_PREVIOUS))
				{
					if (extractTo.equals("/"))
					{
						throw new RuntimeException();
					}
					deletePath(extractTo);
				}
			}
			
			// Migrate the restored databases of system apps into the device's current databases
			if (SqliteSupport.isAvailable()
					&& (app.packageInfo != null)
					&& app.isSystemApp()
					&& PrefUtils.getMigrateSystemDataOnRestore(PreferenceManager
							.getDefaultSharedPreferences(context)))
			{
				final ShellCommand findCommand = createFindCommand(confName, databasesDir);
				
				String line;
				while ((line = findCommand.delegate.getReader().readLine()) != null)
				{
					String dbPath = null;
					if (line.startsWith(confName + "/"))
					{
						dbPath = confNameDup + line.substring(confName.length());
					}
					else if (MainActivity.hasDbData && line.startsWith(databasesDir + "/"))
					{
						dbPath = databasesDirDup + line.substring(databasesDir.length());
					}
					
					if ((dbPath != null) && ShellUtils.pathExists(dbPath))
					{
						Log.i(TAG, "Will attempt to migrate DATABASE: \""
								+ line + "\" to \"" + dbPath + "\"");
						
						boolean success = false;
						try
						{
							success = DatabaseMigrator.migrateDatabase(line, dbPath
									, false, context);
						}
						catch (Throwable e)
						{
							e.printStackTrace();
						}
						
						if (success)
						{
							Log.i(TAG, "DATABASE migration successful => moving"
									+ " \"" + dbPath + "\" to \"" + line + "\"");
							movePath(dbPath, line);
						}
						else
						{
							Log.w(TAG, "DATABASE migration failed."
									+ " The whole database will be replaced.");
						}
					}
					else
					{
						Log.w(TAG, "No DST DATABASE found for SRC DATABASE: \"" + line + "\"");
					}
				}
				
				findCommand.delegate.getLength();
			}
			
			if (!app.isRestorable())
			{
				final SharedPreferences defaultPrefs = PreferenceManager
						.getDefaultSharedPreferences(context);
				
				setDataOwnership(processUid, processGid, configurationDir, PrefUtils
						.getAddBasicPermissionsOnDataRestore(defaultPrefs), false, MainActivity.hasDbData,
								databasesDir, MainActivity.hasPrefsData, sharedPrefsDir);
				
				// Keep the lib directory of the current installation
				ShellUtils.moveFile(confNameDup + "/" + StoragePaths.libDirName, confName);
				
				// If the old data directory linked to Data2SD, put the restored data there
				final String dataPartitionPath = findDataPartitionPath(confNameDup);
				if (dataPartitionPath != null)
				{
					deletePath(dataPartitionPath);
					movePath(confName, dataPartitionPath);
					movePath(confNameDup, confName);
				}
				else
				{
					deletePath(confNameDup);
				}
				
				if (MainActivity.hasDbData)
				{
					deletePath(databasesDirDup);
				}
				
				if (MainActivity.hasPrefsData)
				{
					deletePath(prefsDirDup);
				}
				
				// Switch to the current data profile, if enabled
				final String currentProfile = ProfileUtils.getCurrentProfile(context);
				if ((currentProfile != null)
						&& PrefUtils.getApplyCurrentDataProfileOnRestore(defaultPrefs)
						&& ProfileUtils.hasProfiles(app.packageName))
				{
					ProfileUtils.switchProfile(app.packageName, currentProfile);
					return true;
				}
			}
			
			return true;
		}
		catch (final IOException e)
		{
			Log.e(TAG, "IO exception during data restore.", e);
		}
		catch (final InterruptedException e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Deletes the given file or directory path recursively.
	 */
	public static void deletePath(final String sourceFile)
	{
		new ShellCommand(MainActivity.busybox + " rm -R " + shellQuote(sourceFile)).delegate.getLength();
	}
	
	/**
	 * Moves files from one location to another.
	 */
	public static void movePath(final String sourceFile, final String targetFile)
	{
		new ShellCommand(MainActivity.busybox + " mv " + shellQuote(sourceFile) + " " + shellQuote(targetFile)).delegate.getLength();
	}
	
	/**
	 * Remounts all given mount points using the "rw" (read-write) option.
	 */
	public static void remountAllReadWrite(final Collection<String> volumes)
	{
		for (final String volume: volumes)
		{
			remountReadWrite(volume);
		}
	}
	
	/**
	 * Deletes the app's directory in the Android data directory of the external storage.
	 * @param app App whose external directory to delete
	 */
	public static void deleteExternalBackup(final AppEntry app)
	{
		final File sdcardRoot = StorageUtils.getMountedExternalStorage();
		
		if (sdcardRoot != null)
		{
			final File dataDir = new File(sdcardRoot, StoragePaths.androidDataDirName);
			final File dataDirForApp = new File(dataDir, app.packageName);
			ShellUtils.deleteTree(dataDirForApp.getAbsolutePath());
		}
	}
	
	/**
	 * Copies the installed APK to the install file, moves the native libraries into the
	 * ROM if enabled, uninstalls the app and then runs a {@link RestoreRunnable}. If the
	 * system partition lacks space, only {@code runFailed} is run.
	 * @param app       {@link AppEntry} containing the package
	 * @param runAfter  Runnable to be executed after the operation
	 * @param runFailed Runnable to be executed <b>only</b> if there isn't enough space
	 * @param context   Current context
	 * @param prefs     Current settings
	 */
	public static void backupSystemApk(final AppEntry app
			, final Runnable runAfter
			, final Runnable runFailed
			, final Context context
			, final SharedPreferences prefs)
	{
		// The queue of actions to perform at the end of the method
		final Vector<Runnable> runAfterQueue = new Vector<Runnable>();
		runAfterQueue.add(runAfter);
		
		final ListMenu installedApk = app.getInstalledApk(0);
		
		// if app isn't installed then nothing to do
		if (installedApk != null)
		{
			// Check for storage space
			final String systemPartition = StoragePaths.systemPath;
			final StatFs volumeStats = new StatFs(systemPartition);
			final long freeSpace = ((long) volumeStats.getFreeBlocks() * volumeStats.getBlockSize())
				- (1024 * 1024);  // just to be safe
			
			if (installedApk.file.length() > freeSpace)
			{
				runFailed.run();
				return;
			}
			
			final String tempApk = ArchiveCache.getInstallApkFile(false, context).getAbsolutePath();
			
			{
				copyPath(installedApk.file.getAbsolutePath(), tempApk);
				ChmodHelper.chmod("644", tempApk);
				
				final int appUid = app.getUid();
				final Map<String, String> marketData = MarketDatabase.getRecord(app.packageName);
				
				final String nativeLibsPath = StoragePaths.dataPath + app.packageName + "/" + StoragePaths.libDirName;
				final Runnable installer = new RestoreRunnable(tempApk, marketData
						, app, prefs, appUid, context, runAfter);
				
				if (PrefUtils.getPutSystemAppNativeLibsInRom(prefs))
				{
					moveNativeLibs(nativeLibsPath);
				}
				
				backupAppData(app, true, installer, prefs);
				return;
			}
		}
		
		// Do actions
		PackageActions.runQueued(runAfterQueue);
	}
	
	/**
	 * Wipes an app's data directory while keeping its lib directory and, optionally,
	 * its data profiles, then recreates the directories with the app's owner.
	 * @param app          App whose data to wipe.
	 * @param keepProfiles {@code TRUE} to keep the app's data profiles.
	 */
	public static void clearAppData(final AppEntry app, final boolean keepProfiles)
	{
		ProcessManager.killApp(app);
		
		try
		{
			final String profilesDir = ProfileUtils.getProfilesDir(app);
			final String profilesTempDir = StoragePaths.dataPath + "._" + app.packageName;
			if (keepProfiles)
			{
				ShellUtils.moveFile(profilesDir, profilesTempDir);
			}
			
			final String dataDir = StoragePaths.dataPath + app.packageName;
			final String libDir = dataDir + "/" + StoragePaths.libDirName;
			final String libTempDir = StoragePaths.dataPath + "." + app.packageName;
			final String databasesDir;
			if (MainActivity.hasDbData)
			{
				databasesDir = "/dbdata/databases/" + app.packageName;
			}
			else
			{
				databasesDir = null;
			}
			
			ShellUtils.moveFile(libDir, libTempDir);
			final boolean wasInstalled = app.installed;
			deleteAppData(app);
			app.installed = wasInstalled;
			ShellUtils.chmodRecursive(null, new String[] { app.getDataDir(), databasesDir });
			ShellUtils.moveFile(libTempDir, libDir);
			ShellUtils.makeDirectory(libDir);
			ShellUtils.chmod("755", new String[] { app.getDataDir(), databasesDir });
			ShellUtils.setOwner(app.getUid(), app.getUid(), new String[] { app.getDataDir(), databasesDir });
			ShellUtils.setOwner(1000, 1000, libDir);
			
			if (keepProfiles)
			{
				ShellUtils.moveFile(profilesTempDir, profilesDir);
			}
			
			restoreSeLinuxContextsOf(app.getDataDir());
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Moves the native libraries from the given lib directory into the system lib
	 * directory, remounting its partition read-write for the move.
	 * @param pathLibDir The app's lib directory.
	 */
	static void moveNativeLibs(final String pathLibDir)
	{
		{
			final String systemPath = StoragePaths.systemLibPath;
			final String partitionPath;
			
			if (systemPath.startsWith("/system/"))
			{
				partitionPath = StoragePaths.systemPath;
			}
			else if (systemPath.startsWith("/vendor/app/"))
			{
				partitionPath = StoragePaths.systemVendorPath;
			}
			else
			{
				partitionPath = null;
			}
			
			if (partitionPath == null) throw new RuntimeException(
					"The system lib directory is supposed to be in ROM.");
			remountReadWrite(partitionPath);
			
			final String systemLibFolder = StoragePaths.systemLibPath;
			ShellCommand moveCmd = new ShellCommand(
					MainActivity.busybox + " mv \"" + pathLibDir + "\"/*.so \"" +
						systemLibFolder + "\"/");
			moveCmd.delegate.getLength();
			
			remountReadOnly(partitionPath);
		}
	}
	
	/**
	 * Returns the target of a data directory link if it lies in the Apps2SD directory.
	 * @param dataPath The package path in /data.
	 * @return The link target, or {@code NULL} if there is none in the Apps2SD directory.
	 */
	private static String findDataPartitionPath(final String dataPath)
	{
		final String data2Sd = StorageUtils.getApps2SdPath();
		
		if (data2Sd == null) return null;
		
		final String currentPath = ShellUtils.getLinkTarget(dataPath);
		
		if ((currentPath != null) && currentPath.startsWith(data2Sd + "/"))
		{
			return currentPath;
		}
		
		return null;
	}
	
	/**
	 * Gives the restored data the app data SELinux context. Does nothing if SELinux
	 * is not in use.
	 */
	private static void restoreSeLinuxContextsOf(final String dataPath)
	throws IOException
	{
		if (!SelinuxSupport.isSelinuxSupported()) return;
		
		// Data on expanded storage gets the context set explicitly
		final boolean marshmallowFbeBug = AppEntry.isMarshmallowOrLater()
				&& AppEntry.isOnExpandStorage(dataPath);
		final String defaultSeContext = marshmallowFbeBug
				? "u:object_r:app_data_file:s0:c512,c768"
				: "u:object_r:app_data_file:s0";
		
		final int retval;
		if (marshmallowFbeBug)
		{
			final ShellCommand command = new ShellCommand("/system/bin/chcon -R \""
					+ defaultSeContext + "\" " + shellQuote(dataPath));
			retval = command.delegate.getLength();
		}
		else
		{
			final ShellCommand command = new ShellCommand("/system/bin/restorecon -R "
					+ shellQuote(dataPath));
			retval = command.delegate.getLength();
		}
		
		// If that failed, set the context file by file
		if (retval != 0)
		{
			Log.w(TAG, "Firmware SELinux bug detected (\"restorecon\" failed"
					+ " with return value " + retval + ") => using workaround.");
			
			final ShellCommand command = new ShellCommand(MainActivity.busybox + " find " + shellQuote(dataPath));
			BufferedReader reader = command.delegate.getReader();
			String line;
			
			while ((line = reader.readLine()) != null)
			{
				final ShellCommand s = new ShellCommand("/system/bin/chcon \"" + defaultSeContext
						+ "\" " + shellQuote(line));
				s.delegate.getLength();
			}
			
			reader.close();
			command.delegate.getLength();
		}
	}
	
	/**
	 * Returns the partition which belongs to the specified path.
	 */
	public static String getPartitionRoot(final String path)
	{
		if (path.startsWith("/system/"))
		{
			return StoragePaths.systemPath;
		}
		
		if (path.startsWith("/vendor/app/"))
		{
			return StoragePaths.systemVendorPath;
		}
		
		return null;
	}
	
	/**
	 * Copies files from one location to another.
	 */
	public static void copyPath(final String sourceFile, final String targetFile)
	{
		new ShellCommand(MainActivity.busybox + " cp " + shellQuote(sourceFile) + " " + shellQuote(targetFile)).delegate.getLength();
	}
	
	/**
	 * Remounts all given mount points using the "ro" (read-only) option.
	 */
	public static void remountAllReadOnly(final Collection<String> volumes)
	{
		for (final String volume: volumes)
		{
			remountReadOnly(volume);
		}
	}
	
	/**
	 * Copies an APK and makes the copy readable by everyone.
	 */
	public static void copyApkWithPermissions(final String sourceFile, final String targetFile)
	{
		copyPath(sourceFile, targetFile);
		ChmodHelper.chmod("644", targetFile);
	}
	
	/**
	 * Checks whether or not a path is in a system app directory: {@code /system/app},
	 * {@code /vendor/app} or {@code /system/priv-app}.
	 */
	public static boolean isSystemAppPath(final String apkPath)
	{
		return (apkPath.startsWith("/system/app/") || apkPath.startsWith("/vendor/app/")
			|| apkPath.startsWith("/system/priv-app/"));
	}
	
	public static final class CommandFailedException extends Exception
	{
	}
	
	public static final class CancelledException extends Exception
	{
	}
	
	public enum ExternalDataMode
	{
		/** Always back up external data, no matter its size. */
		ENABLED_ALWAYS,
		
		/** Back up external data if it is smaller than the configured size. */
		ENABLED_IF_SMALLER_THAN_MB,
		
		/** Back up external data if the app is in the configured label. */
		ENABLED_IF_IN_LABEL,
		
		/** Back up external data if the app is not in the configured label. */
		ENABLED_IF_NOT_IN_LABEL,
		
		/** Do not backup external data, no matter its size. */
		DISABLED_ALWAYS,
	}
	
	/**
	 * Gets the amount of free space on a volume, minus a reserve of 1 MiB.
	 * @param volume Path of the volume whose amount of free space to return.
	 * @return       Size of the free space on the volume.
	 */
	public static long getFreeSpace(final String volume)
	{
		final StatFs volumeStats = new StatFs(volume);
		
		return (long) volumeStats.getFreeBlocks() * volumeStats.getBlockSize()
			- (1024 * 1024);  // just to be safe
	}
	
	/**
	 * Gets the path of the data2 directory under {@code basePath}.
	 */
	public static String getData2SdPath(final String basePath)
	{
		return basePath + "/data2";
	}
	
	/**
	 * Quotes a single shell argument so that the shell passes it on literally.
	 */
	private static String shellQuote(final String value)
	{
		return "'" + value.replace("'", "'\\''") + "'";
	}
}
