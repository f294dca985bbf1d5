package app.backup;

import android.content.Context;

import java.util.ArrayList;

/** Batch: clears the cache of each app. */
final class CacheTask extends BatchItemTask {
	CacheTask(ArrayList apps, CancelFlag cancelFlag, ProgressDisplay progress, Context context, Runnable onCancel, Runnable onDone) {
		super(apps, cancelFlag, progress, context, onCancel, onDone, R.string.clearing_cache);
	}

	@Override
	boolean process(AppEntry app) {
		BackupOps.deleteAppDirectories(app, false);
		return true;
	}
}
