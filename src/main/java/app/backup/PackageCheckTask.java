/*
 * Runnable that, for one AppEntry, calls AddonInstaller.waitForPackageOptional with the activity
 * and its PackageManager, both reached through the RestoreQueueRunnable's owner.
 */
package app.backup;

import android.content.pm.PackageManager;

final class PackageCheckTask implements Runnable {

	private RestoreQueueRunnable owner;
	private AppEntry info;

	PackageCheckTask(RestoreQueueRunnable restorequeuerunnable, AppEntry appentry) {
		owner = restorequeuerunnable;
		info = appentry;
	}

	@Override
	public final void run() {
		PackageManager packagemanager = owner.owner.activity.getPackageManager();
		AddonInstaller.waitForPackageOptional(info, true, packagemanager, owner.owner.activity);
	}

}
