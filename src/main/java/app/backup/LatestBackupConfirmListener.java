package app.backup;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

/** Confirmed removal of a system app: deletes its APK file (and its data), then runs onDone. */
final class LatestBackupConfirmListener implements DialogInterface.OnClickListener {
	private final Context context;
	private final AppEntry item;
	private final String apkPath;
	private final Runnable onDone;

	LatestBackupConfirmListener(Context context, AppEntry item, String apkPath, Runnable onDone, DialogProgressDisplay display) {
		this.context = context;
		this.item = item;
		this.apkPath = apkPath;
		this.onDone = onDone;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		new Thread(() -> BackupOps.backupApk(item, false, apkPath, onDone, context, PreferenceManager.getDefaultSharedPreferences(context))).start();
	}
}
