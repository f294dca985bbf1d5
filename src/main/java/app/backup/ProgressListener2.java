package app.backup;

/**
 * Shows the progress of an XML import or export: the handler first reports the item count, then
 * one step per item.
 */
final class ProgressListener2 implements Utils.Listener {
	private final TransferTask task;
	private final String title, label;
	private int done;

	ProgressListener2(TransferTask task, String title, String label) {
		this.task = task;
		this.title = title;
		this.label = label;
	}

	@Override
	public final void onProgress(int total) {
		ProgressController controller = task.owner;
		controller.progress = total;
		controller.handler.post(new SetMaxTask(controller, total));
	}

	@Override
	public final void onDone() {
		task.owner.updateProgress(title, label, ++done);
	}
}
