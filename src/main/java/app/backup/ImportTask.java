/*
 * DeferredTask that shows an indeterminate "preparing import" dialog titled with the app's label.
 * It then calls AddonInstaller.installWithOdex with an ImportFinishTask, and that task performs
 * the data restore and user feedback once installation ends. parent, activity, backupConfig and
 * onDone are package-visible finals because ImportFinishTask reads them back from this object.
 */
package app.backup;

import android.app.Activity;
import android.content.SharedPreferences;

final class ImportTask extends DeferredTask {

	final ArchiveCache.ArchiveEntry parent;
	final Activity activity;
	final AppEntry backupConfig;
	final Runnable onDone;
	private StorageFile settings;
	private SharedPreferences preferences;

	ImportTask(ArchiveCache.ArchiveEntry parent, Activity activity, AppEntry backupConfig,
			Runnable onDone, StorageFile settings, SharedPreferences preferences) {
		this.parent = parent;
		this.activity = activity;
		this.backupConfig = backupConfig;
		this.onDone = onDone;
		this.settings = settings;
		this.preferences = preferences;
	}

	@Override
	public final void run() {

		// Get the application name
			String s = AppActionDialog.getAppLabel(this.parent);
			ProgressController controller = this.owner;
			String appName = this.activity.getString(R.string.preparing_import);
			Activity activity = this.activity;
			// -1 selects indeterminate progress. It is set before ShowDialogTask is posted so the
			// dialog starts in that mode.
			int indeterminate = -1;
			controller.progress = indeterminate;
			controller.handler.post(new ShowDialogTask(controller, activity, appName, s, indeterminate, null));
			// The label is passed on so the finish task's toast names the same app the dialog
			// showed.
			ImportFinishTask finishTask = new ImportFinishTask(this, s);
			AddonInstaller.installWithOdex(this.backupConfig, this.parent, this.settings, this.activity,
					this.preferences, finishTask);

	}
}
