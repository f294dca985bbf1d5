package app.backup;

import android.content.pm.PackageManager;

/**
 * Marks the entry as no longer installed, refreshes its label, closes the progress dialog, shows a
 * toast, then hands off to the UI handler.
 */
final class AppRefreshTask implements Runnable {
	final AfterCheckRunnable owner;

	AppRefreshTask(AfterCheckRunnable owner) {
		this.owner = owner;
	}

	public final void run() {
		PackageManager pm = owner.state.context.getPackageManager();
		// The entry is reset before updateLabel, which gets null in place of package info.
		owner.state.entry.installed = false;
		owner.state.entry.packageInfo = null;
		owner.state.entry.loaded = false;
		owner.state.entry.updateLabel(pm, null, owner.state.context);
		owner.state.progress.handler.post(new DismissDialogTask(owner.state.progress));
		owner.state.progress.showToast(owner.state.context.getString(2131166299, owner.state.entry.label), 8, null);
		owner.state.progress.release();
		// The adapter refresh is posted last, after the progress display is released.
		owner.state.handler.post(new AdapterRefreshTask2(this));
	}
}
