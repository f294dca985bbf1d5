package app.backup;

import android.app.ProgressDialog;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Vector;

/**
 * Freezes the listener's app, or defrosts it when it is frozen, off the UI thread; when the change
 * is done the progress dialog is dismissed and onFinish runs on the handler's thread.
 */
final class SyncWorkerThread extends Thread {
	private final SyncClickListener2 owner;
	private final Handler handler;
	private final ProgressDialog progress;
	private final boolean enable;

	SyncWorkerThread(SyncClickListener2 owner, Handler handler, ProgressDialog progress, boolean enable) {
		this.owner = owner;
		this.handler = handler;
		this.progress = progress;
		this.enable = enable;
	}

	@Override
	public final void run() {
		final Runnable finish = new Runnable() {
			@Override
			public void run() {
				progress.dismiss();
				owner.onFinish.run();
			}
		};
		Vector<Runnable> tasks = new Vector<Runnable>();
		tasks.add(new Runnable() {
			@Override
			public void run() {
				handler.post(finish);
			}
		});
		try {
			PackageActions.setEnabled(owner.item.packageName, enable, tasks,
					PreferenceManager.getDefaultSharedPreferences(owner.activity));
		} catch (Exception e) {
			Log.e(SyncWorkerThread.class.getName(), "Failed to change the app's enabled state.", e);
			handler.post(finish);
		}
	}
}
