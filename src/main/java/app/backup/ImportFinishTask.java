/*
 * Completion callback for ImportTask. It restores the app's data from backup, dismisses the
 * progress dialog, and shows a success or failure toast naming the app. It then releases the
 * display and posts the import's onDone. onDone is posted on both outcomes, so the caller is
 * always notified.
 */
package app.backup;

final class ImportFinishTask implements Runnable {

	private ImportTask parent;
	private String packageName;

	ImportFinishTask(ImportTask parent, String packageName) {
		this.parent = parent;
		this.packageName = packageName;
	}

	@Override
	public final void run() {
		// The restore runs synchronously on whichever thread invokes this callback, before the
		// dismissal is posted, so the dialog stays visible for its whole duration.
		boolean done = BackupOps.restoreAppData(this.parent.backupConfig,
				BackupOps.RestoreMode.FROM_BACKUP, this.parent.parent, this.parent.activity);
		ProgressController controller = this.parent.owner;
		controller.handler.post(new DismissDialogTask(controller));
		// The two branches differ only in the message resource.
		if (done) {
			ProgressDisplay display = this.parent.owner;
			String doneMessage = this.parent.activity.getString(
					R.string.restore_done, this.packageName);
			int duration = 8;
			int level = NotificationHelper.NotificationStyle.STYLE_SILENT;
			display.showToast(doneMessage, duration, null);
			display.release();
		} else {
			ProgressDisplay display = this.parent.owner;
			String failMessage = this.parent.activity.getString(
					R.string.restore_fail, this.packageName);
			int duration = 8;
			int level = NotificationHelper.NotificationStyle.STYLE_SILENT;
			display.showToast(failMessage, duration, null);
			display.release();
		}
		// This post runs after release, so onDone sees the display already released.
		this.parent.handler.post(this.parent.onDone);
	}
}
