package app.backup;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/** Batch: freezes or defrosts each app whose state differs. */
final class FreezeTask extends BatchItemTask {
	private final boolean freeze;
	private final SharedPreferences prefs;

	FreezeTask(ArrayList apps, CancelFlag cancelFlag, ProgressDisplay progress, Context context, boolean freeze, Runnable onCancel, SharedPreferences prefs, Runnable onDone) {
		super(apps, cancelFlag, progress, context, onCancel, onDone, freeze ? R.string.freezing : R.string.defrosting);
		this.freeze = freeze;
		this.prefs = prefs;
	}

	@Override
	boolean process(AppEntry app) throws Exception {
		if (app.frozen == freeze)
			return true;
		PackageActions.setEnabled(app.packageName, !freeze, next(), prefs);
		return false;
	}
}
