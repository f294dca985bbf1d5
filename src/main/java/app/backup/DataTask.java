package app.backup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/** Batch: integrates the installed update of each system app into the ROM. */
final class DataTask extends BatchItemTask {
	private final SharedPreferences prefs;

	DataTask(ArrayList apps, CancelFlag cancelFlag, ProgressDisplay progress, Context context, Runnable onCancel, SharedPreferences prefs, Runnable onDone) {
		super(apps, cancelFlag, progress, context, onCancel, onDone, R.string.integrating_updates);
		this.prefs = prefs;
	}

	@Override
	boolean process(AppEntry app) {
		// An APK that is not properly signed is skipped: both callbacks go on with the next app.
		BackupOps.backupIfSigned(app, this, this, (Activity) context, prefs);
		return false;
	}
}
