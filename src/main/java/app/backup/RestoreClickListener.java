/*
 * Dialog button handler that starts a restore through AddonInstaller with the values it was built
 * with. When the start call returns false, it posts an "addon invalid" message to the messenger's
 * handler.
 */
package app.backup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;

final class RestoreClickListener implements DialogInterface.OnClickListener {

	private AppEntry entry;
	private ArchiveCache.ArchiveEntry record;
	private StorageFile file;
	private Runnable onDone;
	private Activity activity;
	private SharedPreferences preferences;
	private DialogProgressDisplay messenger;

	RestoreClickListener(AppEntry entry, ArchiveCache.ArchiveEntry record,
			StorageFile file, Runnable onDone, Activity activity,
			SharedPreferences preferences, DialogProgressDisplay messenger) {
		this.entry = entry;
		this.record = record;
		this.file = file;
		this.onDone = onDone;
		this.activity = activity;
		this.preferences = preferences;
		this.messenger = messenger;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// A no-argument Handler binds to the current thread's looper. Dialog clicks run on the
		// main thread, so that is the looper the restore posts to.
		Handler handler = new Handler();
		boolean started = AddonInstaller.restoreWithHandler(this.entry, this.record,
				this.file, this.onDone, this.activity, this.preferences,
				handler);
		if (!started)
			this.messenger.handler.post(new ShowMessageTask(this.messenger, activity.getString(R.string.addon_invalid)));
	}
}
