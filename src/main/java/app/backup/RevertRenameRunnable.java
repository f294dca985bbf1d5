/*
 * Follow-up task that returns the package directories to their state before the restore. It
 * deletes the install's data directory, puts the parked data and lib directories back, and renames
 * the external data directory back. It then re-inserts the market record, fixes data ownership,
 * and finally disables the package or runs the pending tasks. It reaches PrepareRestoreRunnable's
 * values through two levels of parent references.
 */
package app.backup;

import android.util.Log;

import java.io.IOException;

final class RevertRenameRunnable implements Runnable {
	private RenameRestoreRunnable parent;
	
	RevertRenameRunnable(RenameRestoreRunnable parent) {
		this.parent = parent;
	}
	
	/**
	 * Restore the original package directory and SD tree to their original state
	 */
	@Override
	public final void run() {
		// Undo all the rename operations
		ShellUtils.deleteFile(this.parent.parent.dataDir);
		// dataPath is the original data directory. It is cleared first so the parked copy at
		// backupPath (the dotted name) can be moved back into its place.
		ShellUtils.deleteTree(this.parent.dataPath);
		ShellUtils.moveFile(this.parent.backupPath, this.parent.dataPath);
		// libPath is the parked ".lib_" directory and tempPath the original lib path inside the
		// data directory. This move must follow the data move because it targets that restored
		// directory.
		if (this.parent.hasLibs)
			ShellUtils.moveFile(this.parent.libPath, this.parent.tempPath);
		
		// Here dataDir holds the external storage root, and null means no external rename was
		// done. The parked dotted directory in renameFrom returns to the original name in
		// renameTo.
		if (this.parent.dataDir != null) {
			boolean res = this.parent.renameFrom.renameTo(this.parent.renameTo);
			Log.d(BackupOps.TAG, "Renaming " + this.parent.renameTo.getAbsolutePath() + "" +
					" back => " + (res ? "OK" : "FAILED"));
		}
		// The record is re-inserted only when a file map was supplied.
		if (this.parent.parent.fileMap != null) {
			MarketDatabase.insertRecord(this.parent.parent.backupConfig.packageName,
					this.parent.parent.fileMap, this.parent.parent.preferences);
		}
		// Ownership is fixed after every move, so the restored files are covered.
		BackupOps.fixDataOwnershipAfterReinstall(this.parent.parent.backupConfig, this.parent.parent.flags, this.parent.parent.context);
		try {
			// With useLibs set, the package is disabled along with the pending tasks; otherwise
			// only the queued tasks run.
			if (this.parent.parent.useLibs) {
				PackageActions.setEnabled(this.parent.parent.backupConfig.packageName, false,
						this.parent.parent.pendingTasks, this.parent.parent.preferences);
			} else 
				PackageActions.runQueued(this.parent.parent.pendingTasks);
			// On success, onDone is not called here; the pending task list carries completion.
			return;
		} catch (IOException ioEx) {
			ioEx.printStackTrace();
		} catch (InterruptedException intEx) {
			intEx.printStackTrace();
		}
		// Need to finish the operation properly on failure
		this.parent.parent.onDone.run();
	}
}
