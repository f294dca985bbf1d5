/*
 * Restores one app's data from a backup directory. Apps with neither package info nor a restorable
 * state are skipped, and the app is killed first if killFirst is set. It then checks the directory
 * for data folders named from backupName, records the ones found as flags in a property map, and
 * passes the map with the directory to restoreAppData.
 */
package app.backup;

import java.io.File;

final class BackupStatusRunnable
implements Runnable {

	private AppEntry app;
	private String backupName;
	private RestoreWorker settings;

	BackupStatusRunnable(final RestoreWorker settings, final AppEntry info, final String backupName) {
		this.settings = settings;
		this.app = info;
		this.backupName = backupName;
	}

	@Override
	public final void run() {
		// Continues when packageInfo is set or isRestorable returns true; otherwise nothing is
		// killed or restored.
		final boolean is_dir = (this.app.packageInfo != null) || this.app.isRestorable();
		if (!is_dir) {
			return;
		}
		if (this.settings.killFirst) {
			ProcessManager.killApp(this.app);
		}
		final PropertyCache pm = new PropertyCache(null);
		if (ShellUtils.fileExists(new File(settings.backupDir,
				AppLabelResolver.TWRP_LABEL + this.backupName))) {
			pm.putValue("has_dbdata", "1");
			// This check is nested inside the first one, so has_prefsdata_jpu is set only when the
			// TWRP_LABEL-prefixed folder also exists.
			if (ShellUtils.fileExists(new File(settings.backupDir,
					AppLabelResolver.TWRP_LABEL + this.backupName + "/" +
							StoragePaths.sharedPrefsDirName))) {
				pm.putValue("has_prefsdata_jpu", "1");
			}
		}
		if (ShellUtils.fileExists(new File(settings.backupDir,
				AppLabelResolver.DEFAULT_DIR + this.backupName))) {
			pm.putValue("has_prefsdata", "1");
		}
		// The property map carries the flags set above into restoreAppData along with the
		// backup directory.
		final BackupOps.BackupSource backup_source = new BackupOps.BackupSource(settings.backupDir, pm);
		BackupOps.restoreAppData(this.app, BackupOps.RestoreMode.FROM_SOURCE, 
				backup_source, this.settings.task.context);
	}

}
