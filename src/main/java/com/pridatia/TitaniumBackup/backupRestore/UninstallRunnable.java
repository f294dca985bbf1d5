/*
 * A task that shows a progress notification naming the app held by the outer object, then starts
 * LowLevel's user-app uninstall with default preferences and a completion runnable.
 */
package com.pridatia.TitaniumBackup.backupRestore;

import android.preference.PreferenceManager;

import com.pridatia.TitaniumBackup.R;
import com.pridatia.TitaniumBackup.service.TaskRunnable;

class UninstallRunnable extends TaskRunnable {
	final HighLevel$3 outer;

	UninstallRunnable(HighLevel$3 this_outer) {
		outer = this_outer;
	}

	/* (non-Javadoc)
	 * @see com.pridatia.TitaniumBackup.service.TaskRunnable#run()
	 */
	@Override
	public void run() {
		// Uninstall
		notifChannel.notify_startProgress(outer.theActivity.getString(R.string.uninstalling_X, outer.appInfo.appGuiLabel), -1, null, outer.theActivity);
		// Receives this task, so the completion step can reach it and its outer object.
		Runnable onUninstallComplete = new UninstallCompleteRunnable(this);

		LowLevel.doUninstallUserApp(outer.appInfo, onUninstallComplete, PreferenceManager.getDefaultSharedPreferences(outer.theActivity));
	}

}
