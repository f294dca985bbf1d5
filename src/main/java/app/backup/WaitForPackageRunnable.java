/*
 * Polls the package until it no longer carries the updated-system-app flag, then removes the old
 * APK. Each round first calls AddonInstaller.waitForPackage, then reads the entry's packageInfo.
 * The loop exits only when the flag is clear or packageInfo is null.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

final class WaitForPackageRunnable implements Runnable {

	private AppEntry backupConfig;
	private Context context;
	private boolean useLibs;
	private String packageName;
	private SharedPreferences preferences;

	WaitForPackageRunnable(AppEntry backupConfig, Context context, boolean useLibs, String packageName,
			SharedPreferences preferences) {
		this.backupConfig = backupConfig;
		this.context = context;
		this.useLibs = useLibs;
		this.packageName = packageName;
		this.preferences = preferences;
	}

	@Override
	public final void run() {
		boolean stillUpdated = false;
		while (true) {
			AddonInstaller.waitForPackage(this.backupConfig, this.context.getPackageManager(),
					this.context);
			// A null packageInfo counts as not updated, which ends the loop. Example: flags with
			// FLAG_UPDATED_SYSTEM_APP set keep it looping.
			boolean updatedSystemApp = ((this.backupConfig.packageInfo != null)
					&& ((this.backupConfig.packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0));
			if (updatedSystemApp)
				stillUpdated = true;
			else
				stillUpdated = false;
			if (!stillUpdated)
				break;
			// The 10 ms sleep spaces out the rounds; there is no retry limit, so the loop runs
			// until the flag clears.
			ShellUtils.sleepMillis(10);
		}
		// Runs only after the loop has seen the flag cleared.
		BackupOps.removeOldApk(this.backupConfig, this.useLibs, this.packageName, this.preferences);
	}
}
