/*
 * Sets the shared progress dialog's message to one of two string resources, choosing the first
 * only when the sort mode is BY_APP_PLUS_DATA_SIZE.
 */
package app.backup;

import com.pridatia.TitaniumBackup.MainActivity;

public final class ProgressMessageTask extends SafeRunnable {
	private MainActivity activity;
	private AppEntry.SortOrder mode;

	public ProgressMessageTask(MainActivity mainActivity, AppEntry.SortOrder mode) {
		this.activity = mainActivity;
		this.mode = mode;
	}

	public final void doWork() {
		MainActivity.getProgressDialog().setMessage(activity.getString(mode == AppEntry.SortOrder.BY_APP_PLUS_DATA_SIZE ? 2131165643 : 2131165760));
	}
}
