/*
 * First stage of a system-app restore. It moves the package's data directory, and optionally its
 * lib directory, aside to dot-prefixed names, and renames the external-storage data directory the
 * same way. It then calls BackupOps.backupApk with a RenameRestoreRunnable that carries every
 * path, and a RevertRenameRunnable queued later moves things back. The package-visible finals are
 * read by those two runnables through their parent references.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.util.Map;
import java.util.Vector;

final class PrepareRestoreRunnable implements Runnable {
	final AppEntry backupConfig;
	final SharedPreferences preferences;
	final Context context;
	final File dataDir;
	final Map fileMap;
	final int flags;
	final boolean useLibs;
	final Vector pendingTasks;
	final Runnable onDone;
	final String packageName;

	PrepareRestoreRunnable(AppEntry backupConfig, SharedPreferences preferences,
			Context context, File dataDir, Map fileMap, int flags,
			boolean useLibs, Vector pendingTasks, Runnable onDone, String packageName) {
		this.backupConfig = backupConfig;
		this.preferences = preferences;
		this.context = context;
		this.dataDir = dataDir;
		this.fileMap = fileMap;
		this.flags = flags;
		this.useLibs = useLibs;
		this.pendingTasks = pendingTasks;
		this.onDone = onDone;
		this.packageName = packageName;
	}

	@Override
	public final void run() {
		File extDataDir2;
		File extDataDir1;
		
		// These are the directory paths where files and settings will be stored
		final String baseDataDir = StoragePaths.dataPath + this.backupConfig.packageName;
		// Example: for package "com.example.app", the data directory StoragePaths.dataPath +
		// "com.example.app" is parked at StoragePaths.dataPath + ".com.example.app".
		final String tempDataDir = StoragePaths.dataPath + "." + this.backupConfig.packageName;
		final String baseLibDir = StoragePaths.dataPath + this.backupConfig.packageName + "/" + StoragePaths.libDirName;
		// The parked lib directory uses the ".lib_" prefix, for example ".lib_com.example.app", so
		// it cannot collide with the parked data directory.
		final String tempLibDir = StoragePaths.dataPath + ".lib_" + this.backupConfig.packageName;
		
		// Check if we must move the "lib" directory
		boolean moveLibDir = PrefUtils.getPutSystemAppNativeLibsInRom(this.preferences);
		// The lib directory lives inside the data directory (baseLibDir is baseDataDir + "/" +
		// libDirName). It must therefore be moved before its parent; otherwise baseLibDir would no
		// longer exist.
		if (moveLibDir)
			ShellUtils.moveFile(baseLibDir, tempLibDir);
		// Move the app data directory
		ShellUtils.moveFile(baseDataDir, tempDataDir);

		// Set up for SD card data directory
		File sdCard = StorageUtils.getMountedExternalStorage();
		// Without mounted external storage, all three external values stay null.
		// RevertRenameRunnable checks that null before attempting the rename back.
		if (sdCard != null) {
			File externalDataRoot = new File(sdCard, StoragePaths.androidDataDirName);
			extDataDir1 = new File(externalDataRoot, this.backupConfig.packageName);
			extDataDir2 = new File(externalDataRoot, "." + this.backupConfig.packageName);
			// A failed rename is only logged and does not stop the restore.
			boolean res = extDataDir1.renameTo(extDataDir2);
			Log.d(BackupOps.TAG, "Renaming " + extDataDir1.getAbsolutePath() + " away => " + (res ? "OK" : "FAILED"));
		} else {
			extDataDir1 = extDataDir2 = null;
		}

		// The arguments map positionally onto differently named fields: libPath=tempLibDir,
		// dataPath=baseDataDir, backupPath=tempDataDir, tempPath=baseLibDir, dataDir=sdCard,
		// renameFrom=extDataDir2 (dotted), renameTo=extDataDir1 (original).
		Runnable onDone = new RenameRestoreRunnable(this, moveLibDir, tempLibDir, baseDataDir,
				tempDataDir, baseLibDir, sdCard, extDataDir2, extDataDir1);
		// The rename runnable continues the restore only once backupApk invokes it as its
		// completion callback.
		BackupOps.backupApk(this.backupConfig, true, this.packageName, onDone, this.context,
				this.preferences);
	}
}
