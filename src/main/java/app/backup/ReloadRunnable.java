/*
 * Deletes the entry's external backup through BackupOps when run.
 */
package app.backup;

final class ReloadRunnable implements Runnable {
	private AppEntry backupConfig;
	
	ReloadRunnable(AppEntry backupConfig) {
		this.backupConfig = backupConfig;
	}
	
	@Override
	public final void run() {
		BackupOps.deleteExternalBackup(this.backupConfig);
	}
}
