/*
 * Completion callback for ProgressStartTask. It dismisses the sync dialog, shows a "sync done"
 * toast with the entry's label, releases the display, and posts SyncRunnable's onDone.
 */
package app.backup;

final class SyncFinishTask implements Runnable {

	private ProgressStartTask parent;

	SyncFinishTask(ProgressStartTask parent) {
		this.parent = parent;
	}

	@Override
	public final void run() {
		ProgressController controller = this.parent.owner;
		controller.handler.post(new DismissDialogTask(controller));
		ProgressDisplay display = this.parent.owner;
		String doneMessage = this.parent.parent.activity.getString(
				R.string.sync_done, this.parent.parent.backupConfig.label);
		int duration = 8;
		int level = NotificationHelper.NotificationStyle.STYLE_SILENT;
		display.showToast(doneMessage, duration, null);
		display.release();
		// The callback is posted on the start task's handler, while onDone itself comes from the
		// originating SyncRunnable two levels up.
		this.parent.handler.post(this.parent.parent.onDone);
	}
}
