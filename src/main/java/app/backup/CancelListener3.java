/*
 * Clears the pending apps and closes the activity when the selection dialog is cancelled, so stale
 * apps are not offered again.
 */
package app.backup;

import android.content.DialogInterface;

final class CancelListener3 implements
		DialogInterface.OnCancelListener {
	@Override
	public final void onCancel(DialogInterface dialog) {
		BackupSelectionActivity.pendingItems = null;
		this.activity.finish();
	}

	private BackupSelectionActivity activity;

	CancelListener3(BackupSelectionActivity parent) {
		this.activity = parent;
	}
}
