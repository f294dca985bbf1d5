package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import java.util.ArrayList;

/** Batch: moves each user app to the SD card or to internal storage. */
final class MoveAppsTask extends BatchItemTask {
	private final boolean toSdCard;
	private final SharedPreferences prefs;

	MoveAppsTask(ArrayList apps, CancelFlag cancelFlag, ProgressDisplay progress, Context context, Runnable onCancel, boolean toSdCard, SharedPreferences prefs, Runnable onDone) {
		super(apps, cancelFlag, progress, context, onCancel, onDone, R.string.moving_apps);
		this.toSdCard = toSdCard;
		this.prefs = prefs;
	}

	@Override
	boolean process(AppEntry app) throws Exception {
		// Only installed apps not already at the target are moved.
		if (app.packageInfo == null || ((app.packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) == toSdCard)
			return true;
		PackageActions.restore(app, toSdCard, next(), prefs);
		return false;
	}
}
