package app.backup;

/** Continuation of a batch restore for an app without an APK to install: runs its data step. */
final class QueueNext implements Runnable {
	private final Runnable callback;

	QueueNext(BackupQueueRunner owner, Runnable callback) {
		this.callback = callback;
	}

	@Override
	public final void run() {
		callback.run();
	}
}
