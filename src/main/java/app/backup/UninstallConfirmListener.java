package app.backup;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

/** Confirmed uninstall of a system app: removes its APK (and its data), then refreshes the list. */
final class UninstallConfirmListener implements DialogInterface.OnClickListener {
	private final AppEntry app;
	private final Activity activity;

	UninstallConfirmListener(AppEntry app, Activity activity) {
		this.app = app;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Only an updated system app goes through pm; the others' APK files are removed directly.
		PackageActions.uninstallOperation.reply = null;
		new Thread(() -> BackupOps.backupApk(app, false, null, () -> ApkActions.reportUninstall(app, activity),
			activity, PreferenceManager.getDefaultSharedPreferences(activity))).start();
	}
}
