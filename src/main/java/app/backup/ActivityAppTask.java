package app.backup;

import android.app.Activity;
import android.preference.PreferenceManager;

/**
 * Integrates the installed update of a system app into the ROM, under a progress dialog, then
 * reports the outcome by toast: ProgressFinishTask on success.
 */
final class ActivityAppTask extends DeferredTask {
	final Activity activity;
	final AppEntry app;

	ActivityAppTask(Activity activity, AppEntry app) {
		this.activity = activity;
		this.app = app;
	}

	@Override
	public final void run() {
		owner.show(activity.getString(R.string.working_title), activity.getString(R.string.loading), -1, null, activity);
		BackupOps.backupIfSigned(app, new ProgressFinishTask(this), new Failed(), activity, PreferenceManager.getDefaultSharedPreferences(activity));
	}

	/** The APK is not properly signed: nothing was changed. */
	private final class Failed implements Runnable {
		@Override
		public final void run() {
			owner.handler.post(new DismissDialogTask(owner));
			owner.showToast(activity.getString(R.string.system_install_failed, app.label), 8, null);
			owner.release();
		}
	}
}
