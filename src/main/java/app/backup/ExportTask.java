/*
 * DeferredTask that shows an indeterminate progress dialog titled with the app's label, then hands
 * the work to AddonInstaller.installWithOdex. It passes an ExportFinishTask as the completion
 * callback. That callback reads this task's owner, handler, activity and onDone, which is why
 * activity and onDone are package-visible.
 */
package app.backup;

import android.app.Activity;
import android.content.SharedPreferences;

final class ExportTask extends DeferredTask {

	private ArchiveCache.ArchiveEntry parent;
	final Activity activity;
	final Runnable onDone;
	private AppEntry backupConfig;
	private StorageFile settings;
	private SharedPreferences preferences;

	ExportTask(ArchiveCache.ArchiveEntry parent, Activity activity, Runnable onDone,
			AppEntry backupConfig, StorageFile settings, SharedPreferences preferences) {
		this.parent = parent;
		this.activity = activity;
		this.onDone = onDone;
		this.backupConfig = backupConfig;
		this.settings = settings;
		this.preferences = preferences;
	}

	@Override
	public final void run() {

		// Get the application name
		String s = AppActionDialog.getAppLabel(this.parent);
		ProgressController controller = this.owner;
		String appName = this.activity.getString(R.string.preparing_export);
		Activity activity = this.activity;
		// A progress of -1 means indeterminate. It is stored on the controller before
		// ShowDialogTask is posted, so the dialog is shown in that mode.
		int indeterminate = -1;
		controller.progress = indeterminate;
		controller.handler.post(new ShowDialogTask(controller, activity, appName, s, indeterminate, null));

		// Export the app
		ExportFinishTask finishTask = new ExportFinishTask(this, s);
		// The label computed above becomes the finish task's name for the done toast, so the
		// dialog and the toast show the same text.
		AddonInstaller.installWithOdex(this.backupConfig, this.parent, this.settings, this.activity,
				this.preferences, finishTask);

	}
}
