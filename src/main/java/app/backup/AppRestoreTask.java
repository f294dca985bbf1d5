package app.backup;

import android.content.Context;

import java.util.ArrayList;

/** Batch: deletes the data left behind by apps that are no longer installed. */
final class AppRestoreTask extends BatchItemTask {
	AppRestoreTask(ArrayList apps, CancelFlag cancelFlag, ProgressDisplay progress, Context context, Runnable onCancel, Runnable onDone) {
		super(apps, cancelFlag, progress, context, onCancel, onDone, R.string.removing_orphan_data);
	}

	@Override
	boolean process(AppEntry app) {
		BackupOps.deleteAppData(app);
		return true;
	}
}
