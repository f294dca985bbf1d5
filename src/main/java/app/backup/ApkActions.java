package app.backup;

import android.app.Activity;
import android.preference.PreferenceManager;

import java.io.File;

/** APK actions of the app's actions dialog. */
final class ApkActions {
	/** Uninstalls the app but keeps its data, then reports the result and refreshes the list. */
	static void archive(AppEntry app, Activity activity) {
		new Thread(() -> BackupOps.backupAppData(app, true, () -> reportUninstall(app, activity), PreferenceManager.getDefaultSharedPreferences(activity))).start();
	}

	/**
	 * Toasts what the uninstall gave: pm's answer when pm ran in the foreground, else whether the
	 * app's APK is gone; then refreshes the list.
	 */
	static void reportUninstall(AppEntry app, Activity activity) {
		String reply = PackageActions.uninstallOperation.reply;
		String apk = app.packageInfo.applicationInfo.sourceDir;
		boolean done = reply != null ? reply.startsWith("Success") : apk != null && !ShellUtils.pathExists(apk);
		String message = done ? activity.getString(R.string.uninstall_done, app.label)
			: activity.getString(R.string.uninstall_failed, app.label, reply != null ? reply : activity.getString(R.string.uninstall_apk_kept, apk));
		activity.runOnUiThread(() -> {
			ToastHelper.showToast(message, 1);
			new RefreshAdapterTask((CloudSync) null).run();
		});
	}

	/** Copies the installed APK into the download folder. */
	static void saveApk(AppEntry app, Activity activity) {
		ListMenu apk = app.getInstalledApk(0);
		File target = new File(BackupActionDialog.getDownloadDir(), app.packageName + ".apk");
		if (apk == null) return;
		BackupOps.copyApkWithPermissions(apk.file.getAbsolutePath(), target.getAbsolutePath());
		ToastHelper.showToast(target.exists() ? target.getAbsolutePath() : activity.getString(R.string.file_write_failed, target.getAbsolutePath()), 1);
	}
}
