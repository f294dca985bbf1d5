package app.backup;

import java.io.File;

/**
 * Runs once the APK is installed as a system app: deletes the temporary APK, relinks the app to
 * the store when a record was kept, gives the data to the app's new UID, then runs onDone.
 */
final class PostRestoreTask implements Runnable {
	private final RestoreRunnable task;

	PostRestoreTask(RestoreRunnable task) {
		this.task = task;
	}

	@Override
	public final void run() {
		ShellUtils.deleteFile(new File(task.packageName));
		if (task.fileMap != null) {
			MarketDatabase.insertRecord(task.backupConfig.packageName, task.fileMap, task.preferences);
		}
		BackupOps.fixDataOwnershipAfterReinstall(task.backupConfig, task.flags, task.context);
		task.onDone.run();
	}
}
