package app.backup;

import android.preference.PreferenceManager;

import com.pridatia.TitaniumBackup.MainActivity;

import java.util.ArrayList;

/**
 * Runs one batch action in the background task service: apps and data are both included, running
 * apps are stopped, and an update.zip goes to the SD card unsigned.
 */
final class BatchActionTask extends DeferredTask {
	private final ActivityNavigator.Action action;
	private final ArrayList<AppEntry> apps;
	private final Runnable onEnd;
	private final ActivityNavigator activity;

	BatchActionTask(ActivityNavigator.Action action, ArrayList<AppEntry> apps, Runnable onEnd, ActivityNavigator activity) {
		this.action = action;
		this.apps = apps;
		this.onEnd = onEnd;
		this.activity = activity;
	}

	@Override
	public final void run() {
		ActivityNavigator.runAction(action, ProcessManager.KillPolicy.KILL, apps, true, true, false, "update.zip", false,
			MainActivity.currentFilter, onEnd, onEnd, handler, owner, PreferenceManager.getDefaultSharedPreferences(activity), activity);
	}
}
