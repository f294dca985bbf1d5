package app.backup;

import android.content.Context;

import java.util.ArrayList;

/**
 * Runs one batch action over a list of apps. process() returns false when it queued this task to
 * run again once the app is done; the app's package info is then reloaded before the next one.
 */
abstract class BatchItemTask implements Runnable {
	final ArrayList<AppEntry> apps;
	final CancelFlag cancelFlag;
	final ProgressDisplay progress;
	final Context context;
	private final Runnable onCancel, onDone;
	private final int title;
	private int index;
	private AppEntry pending;

	BatchItemTask(ArrayList apps, CancelFlag cancelFlag, ProgressDisplay progress, Context context, Runnable onCancel, Runnable onDone, int title) {
		this.apps = apps;
		this.cancelFlag = cancelFlag;
		this.progress = progress;
		this.context = context;
		this.onCancel = onCancel;
		this.onDone = onDone;
		this.title = title;
	}

	abstract boolean process(AppEntry app) throws Exception;

	@Override
	public final void run() {
		if (pending != null) {
			pending.refreshPackageInfo(context.getPackageManager());
			pending = null;
		}
		while (index < apps.size()) {
			// Checked between apps, so the app in progress always finishes.
			if (cancelFlag.cancelled) {
				progress.showToast(context.getString(R.string.operation_canceled), NotificationHelper.NotificationStyle.STYLE_SILENT, null);
				progress.release();
				onCancel.run();
				return;
			}
			AppEntry app = apps.get(index);
			progress.updateProgress(context.getString(title), app.label, index++);
			// Set first, since process may run this task again before it returns.
			pending = app;
			try {
				if (!process(app))
					return;
			} catch (Exception e) {
				e.printStackTrace();
			}
			pending = null;
		}
		progress.dismiss();
		progress.showToast(context.getString(R.string.mass_operation_success), NotificationHelper.NotificationStyle.STYLE_BASIC, null);
		onDone.run();
		progress.release();
	}

	/** A queue holding only this task, for the package actions that run it when they finish. */
	final java.util.Vector<Runnable> next() {
		java.util.Vector<Runnable> queue = new java.util.Vector<Runnable>();
		queue.add(this);
		return queue;
	}
}
