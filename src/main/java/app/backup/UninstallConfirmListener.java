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
		new Thread(() -> BackupOps.backupApk(app, false, null, () -> activity.runOnUiThread(() -> {
			ToastHelper.showToast(activity.getString(R.string.uninstall_done, app.label), 1);
			new RefreshAdapterTask((CloudSync) null).run();
		}), activity, PreferenceManager.getDefaultSharedPreferences(activity))).start();
	}
}
