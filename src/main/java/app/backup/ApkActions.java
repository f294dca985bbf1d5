package app.backup;

import android.app.Activity;
import android.preference.PreferenceManager;

import java.io.File;

/** APK actions of the app's actions dialog. */
final class ApkActions {
	/** Uninstalls the app but keeps its data, then refreshes the list. */
	static void archive(AppEntry app, Activity activity) {
		new Thread(() -> BackupOps.backupAppData(app, true, () -> activity.runOnUiThread(() -> {
			ToastHelper.showToast(activity.getString(R.string.uninstall_done, app.label), 1);
			new RefreshAdapterTask((CloudSync) null).run();
		}), PreferenceManager.getDefaultSharedPreferences(activity))).start();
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
