/*
 * Clears the static MainActivity.busy flag when run, so code that checks it sees no work in
 * progress.
 */
package app.backup;

import com.pridatia.TitaniumBackup.MainActivity;

final class ResetFlagTask implements Runnable {
	private BackupTask owner;

	ResetFlagTask(BackupTask backupTask) {
		this.owner = backupTask;
	}

	public final void run() {
		MainActivity.busy = false;
	}
}
