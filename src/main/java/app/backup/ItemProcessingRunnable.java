/*
 * Handles one app from the pending list per run call, taking from the end of the list. Each call
 * updates the progress display and starts a backup operation chosen by mode, with an ItemCallback
 * built from this runnable. Something must call run again to reach the next app. If the cancel
 * flag is set, it stops with a cancelled toast; once the list is empty it ends with a completion
 * toast, onDone and release.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;

import com.pridatia.TitaniumBackup.R;

import java.util.ArrayList;
import java.util.Vector;

final class ItemProcessingRunnable
implements Runnable {

	private CancelFlag options;
	private ProgressDisplay progress;
	/**
	 * Value passed to updateProgress; it is post-incremented, so the first app is reported as 0.
	 */
	private int count;
	private SharedPreferences preferences;
	private Runnable onEmpty, onDone;
	private ArrayList pending;
	private int mode;
	final Context context;

	ItemProcessingRunnable(final ArrayList pending, final CancelFlag options, 
			final ProgressDisplay progress, final Context context, 
			final Runnable onEmpty, final int mode, 
			final SharedPreferences preferences, final Runnable onDone) {
		this.pending = pending;
		this.options = options;
		this.progress = progress;
		this.context = context;
		this.onEmpty = onEmpty;
		this.mode = mode;
		this.preferences = preferences;
		this.onDone = onDone;
		this.count = 0;
	}

	@Override
	public final void run() {
		if (!this.pending.isEmpty()) {
			// On cancel, onEmpty runs instead of onDone, and the display is released without
			// dismiss being called.
			if (this.options.cancelled) {
				this.progress.showToast(this.context.getString(
						R.string.pd_canceled), 
						NotificationHelper.NotificationStyle.STYLE_SILENT, null);
				this.progress.release();
				this.onEmpty.run();
				return;
			} else {
				// Removing the last element avoids shifting the rest of the list, so apps are
				// handled in reverse list order.
				final AppEntry app = (AppEntry) this.pending.remove(this.pending.size() - 1);
				this.progress.updateProgress(this.context.getString(R.string.pd_processing), 
						app.label, this.count++);
				final Runnable callback = new ItemCallback(this, app, this);
				// mode minus one indexes the map, so a mode of 0 or one past the map's end throws
				// ArrayIndexOutOfBoundsException; a mapped value other than 1 or 2 throws
				// RuntimeException.
				switch (ActionSwitchMaps.modeSwitchMap[this.mode - 1]) {
				case 1:
					// Apps that are not installed or not selectable go through the package
					// manager's uninstall.
					if ((app.packageInfo == null) || !app.isSelectable()) {
						BackupOps.backupAppData(app, false, callback, this.preferences);
						break;
					}
					// Packages outside protectedPackages go through backupApk; for protected ones
					// only the callback is queued through runQueued.
					if (!AppActionDialog.protectedPackages.contains(app.packageName)) {
						BackupOps.backupApk(app, false, null, callback, this.context, 
								this.preferences);
					} else {
						final Vector<Runnable> queue = new Vector<Runnable>();
						queue.add(callback);
						PackageActions.runQueued(queue);
					}
					break;
				case 2:
					BackupOps.backupAppData(app, false, callback, this.preferences);
					break;
				default:
					throw new RuntimeException();
				}
			}
		} else {
			// dismiss comes before the toast and onDone, and release comes last.
			this.progress.dismiss();
			this.progress.showToast(this.context.getString(
					R.string.pd_complete), NotificationHelper.NotificationStyle.STYLE_SILENT, null);
			this.onDone.run();
			this.progress.release();
		}
	}
}
