package app.backup;

import android.content.Context;

import java.util.ArrayList;

/** Batch: converts the databases of each app to WAL or rollback journal mode. */
final class AppDataTask extends BatchItemTask {
	private final boolean walMode;

	AppDataTask(ArrayList apps, CancelFlag cancelFlag, ProgressDisplay progress, Context context, Runnable onCancel, boolean walMode, Runnable onDone) {
		super(apps, cancelFlag, progress, context, onCancel, onDone, R.string.converting_databases);
		this.walMode = walMode;
	}

	@Override
	boolean process(AppEntry app) {
		ActivityNavigator.convertDatabases(app, walMode);
		return true;
	}
}
