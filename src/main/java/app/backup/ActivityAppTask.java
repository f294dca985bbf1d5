package app.backup;

import android.app.Activity;
import android.preference.PreferenceManager;

/**
 * Integrates the installed update of a system app into the ROM, under a progress dialog, then
 * reports the outcome by toast and refreshes the list.
 */
final class ActivityAppTask extends DeferredTask {
	private final Activity activity;
	private final AppEntry app;

	ActivityAppTask(Activity activity, AppEntry app) {
		this.activity = activity;
		this.app = app;
	}

	@Override
	public final void run() {
		owner.show(activity.getString(R.string.working_title), activity.getString(R.string.loading), -1, null, activity);
		BackupOps.backupIfSigned(app, new Done(true), new Done(false), activity, PreferenceManager.getDefaultSharedPreferences(activity));
	}

	private final class Done implements Runnable {
		private final boolean success;

		Done(boolean success) {
			this.success = success;
		}

		@Override
		public final void run() {
			owner.handler.post(new DismissDialogTask(owner));
			owner.showToast(activity.getString(success ? R.string.system_install_done : R.string.system_install_failed, app.label), 8, null);
			owner.release();
			if (success) handler.post(new RefreshAdapterTask((CloudSync) null));
		}
	}
}
