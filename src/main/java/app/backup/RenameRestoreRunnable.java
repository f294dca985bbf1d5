/*
 * Second stage of a system-app restore, run after the APK backup finishes. It moves native
 * libraries when requested, then installs the APK to the system with a RevertRenameRunnable queued
 * as the follow-up task. If the install throws, the stack trace is printed and the parent's onDone
 * runs, so the caller still hears back. The fields keep PrepareRestoreRunnable's paths under its
 * positional mapping, for example dataPath is the original data directory.
 */
package app.backup;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

final class RenameRestoreRunnable implements Runnable {
	final PrepareRestoreRunnable parent;
	final boolean hasLibs;
	final String libPath;
	final String dataPath;
	final String backupPath;
	final String tempPath;
	final File dataDir;
	final File renameFrom;
	final File renameTo;

	RenameRestoreRunnable(PrepareRestoreRunnable parent, boolean hasLibs,
			String libPath, String dataPath, String backupPath,
			String tempPath, File dataDir, File renameFrom, File renameTo) {
		this.parent = parent;
		this.hasLibs = hasLibs;
		this.libPath = libPath;
		this.dataPath = dataPath;
		this.backupPath = backupPath;
		this.tempPath = tempPath;
		this.dataDir = dataDir;
		this.renameFrom = renameFrom;
		this.renameTo = renameTo;
	}

	@Override
	public final void run() {
		if (hasLibs)
			BackupOps.moveNativeLibs(this.libPath);
		try {
			Vector<Runnable> tempTasksList = new Vector<Runnable>();
			// The revert task restores the parked directories once installation has done its work.
			tempTasksList.add(new RevertRenameRunnable(this));

			AddonInstaller.installApkToSystem(this.parent.backupConfig,
					this.parent.dataDir, this.parent.packageName, tempTasksList, this.parent.context,
					this.parent.preferences);
			// Returning here skips the fallback onDone; on this path, completion travels through
			// the queued task list instead.
			return;
		} catch (IOException ioEx) {
			ioEx.printStackTrace();
		} catch (InterruptedException intEx) {
			intEx.printStackTrace();
		}

		// Installation could not run; finish anyway
		this.parent.onDone.run();
	}
}
