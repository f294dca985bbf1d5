package app.backup;

import android.content.DialogInterface;

/** Cancelling the error dialog closes the import screen, like its button. */
final class DialogCancelListener implements DialogInterface.OnCancelListener {
	private final ErrorDialogTask task;

	DialogCancelListener(ErrorDialogTask task) {
		this.task = task;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		task.loaderThread.activity.finish();
	}
}
