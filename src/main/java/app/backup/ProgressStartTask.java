/*
 * DeferredTask that shows an indeterminate "init sync" dialog titled with the entry's label. It
 * then runs BackupOps.backupAppData with false, a SyncFinishTask callback and the default shared
 * preferences. SyncFinishTask reaches this task's owner, handler and parent through the parent
 * field.
 */
package app.backup;

import android.app.Activity;
import android.preference.PreferenceManager;

final class ProgressStartTask extends DeferredTask {

	final SyncRunnable parent;

	ProgressStartTask(SyncRunnable parent) {
		this.parent = parent;
	}

	@Override
	public final void run() {
		ProgressController controller = this.owner;
		String appName = this.parent.activity.getString(R.string.init_sync);
		String packageName = this.parent.backupConfig.label;
		Activity activity = this.parent.activity;
		// This false is passed straight into backupAppData as its second argument.
		boolean done = false;
		int indeterminate = -1;
		controller.progress = indeterminate;
		controller.handler.post(new ShowDialogTask(controller, activity, appName, packageName, indeterminate, null));
		SyncFinishTask finishTask = new SyncFinishTask(this);
		// The finish task dismisses the dialog and notifies the caller once backupAppData invokes
		// it.
		BackupOps.backupAppData(this.parent.backupConfig, done, finishTask, 
				PreferenceManager.getDefaultSharedPreferences(this.parent.activity));
	}
}
