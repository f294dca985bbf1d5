/*
 * Cleanup step that runs three actions in a fixed order. It first deletes the given directory. It
 * then waits for the package version when a user id is present, and finally writes a market record
 * when the flag is set.
 */
package app.backup;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.File;

final class CleanupRunnable implements Runnable {
	private File dir;
	private Integer userId;
	private AppEntry backupConfig;
	private PackageManager packageManager;
	private Activity activity;
	private boolean flag;
	private SharedPreferences preferences;

	CleanupRunnable(File dir, Integer userId, AppEntry backupConfig, PackageManager packageManager,
			Activity activity, boolean flag, SharedPreferences preferences) {
		this.dir = dir;
		this.userId = userId;
		this.backupConfig = backupConfig;
		this.packageManager = packageManager;
		this.activity = activity;
		this.flag = flag;
		this.preferences = preferences;
	}

	@Override
	public final void run() {
		ShellUtils.deleteFile(this.dir);
		// A null userId skips the wait; intValue would throw if this null check were missing.
		if (this.userId != null)
			AddonInstaller.waitForVersion(this.backupConfig, this.userId.intValue(), this.packageManager,
					this.activity);
		// The record is written only after the optional wait, so it reflects the package state
		// once installation has settled.
		if (this.flag)
			MarketDatabase.writeRecord(this.backupConfig, this.packageManager, this.preferences);
	}
}
