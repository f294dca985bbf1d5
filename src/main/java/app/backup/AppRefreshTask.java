/*
 * Marks the app in the shared state as no longer installed, clearing its package info and loaded
 * flag, and recomputes its label. It then posts the dialog dismissal, shows a toast with that
 * label, releases the owner, and posts the adapter refresh.
 */
package app.backup;

import android.content.pm.PackageManager;

final class AppRefreshTask implements Runnable {
	final AfterCheckRunnable owner;

	AppRefreshTask(AfterCheckRunnable owner) {
		this.owner = owner;
	}

	public final void run() {
		PackageManager pm = owner.state.activity.getPackageManager();
		owner.state.app.installed = false;
		owner.state.app.packageInfo = null;
		owner.state.app.loaded = false;
		// The label is recomputed here because the toast below formats it into its message.
		owner.state.app.updateLabel(pm, null, owner.state.activity);
		owner.state.owner.handler.post(new DismissDialogTask(owner.state.owner));
		owner.state.owner.showToast(owner.state.activity.getString(2131166299, owner.state.app.label), 8, null);
		owner.state.owner.release();
		owner.state.handler.post(new AdapterRefreshTask2(this));
	}
}
