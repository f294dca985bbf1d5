/*
 * Handles SyncDialog's OK button by calling the sync's handleConfirm with the dialog's context,
 * then dismissing the dialog.
 */
package app.backup;

import android.view.View;

final class OkClickListener implements View.OnClickListener {

	private SyncDialog dialog;

	OkClickListener(SyncDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		dialog.sync.handleConfirm(dialog.dialogContext);
		dialog.dismiss();
	}
}
