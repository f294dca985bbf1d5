/*
 * Runnable that runs the settings backup-or-delete step, posts a ReloadSyncRunnable to the
 * activity, and then reloads the channel list through the tab factory's refresh.
 */
package app.backup;

import android.view.View;

import com.pridatia.TitaniumBackup.MainActivity;

final class RefreshTabRunnable implements Runnable {
	final LastEventTabFactory tabFactory;
	final View view;

	RefreshTabRunnable(LastEventTabFactory tabFactory, View localView) {
		this.tabFactory = tabFactory;
		this.view = localView;
	}

	@Override
	public final void run() {
		SettingsBackupHelper.backupOrDelete(this.tabFactory.activity.getApplicationContext());
		MainActivity.postToActivity(this.tabFactory.activity,
				new ReloadSyncRunnable(this));
		this.tabFactory.refresh();
	}
}
