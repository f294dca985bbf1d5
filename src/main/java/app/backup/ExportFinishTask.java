/*
 * Completion callback for ExportTask. It dismisses the progress dialog, shows an "export done"
 * toast naming the app, releases the display, and then posts the export's onDone on the task's
 * handler.
 */
package app.backup;

final class ExportFinishTask implements Runnable {

	private ExportTask parent;
	private String packageName;

	ExportFinishTask(ExportTask parent, String packageName) {
		this.parent = parent;
		this.packageName = packageName;
	}

	@Override
	public final void run() {
		// The same owner object serves as the ProgressController here and as the ProgressDisplay
		// below.
		ProgressController controller = this.parent.owner;
		controller.handler.post(new DismissDialogTask(controller));
		ProgressDisplay display = this.parent.owner;
		String message = this.parent.activity.getString(R.string.export_done, this.packageName);
		int duration = 8;
		int level = NotificationHelper.NotificationStyle.STYLE_SILENT;
		display.showToast(message, duration, null);
		display.release();
		// onDone is posted rather than run directly, so it executes on the handler's thread.
		this.parent.handler.post(this.parent.onDone);
	}
}
