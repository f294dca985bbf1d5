package app.backup;

/**
 * Step of a batch restore once the app's APK is dealt with: restores the data of the archive when
 * the batch restores data (counting failures), then goes on with the queue.
 */
final class RestoreCallback implements Runnable {
	private final BackupQueueRunner owner;
	private final AppEntry app;
	private final ArchiveCache.ArchiveEntry archive;
	private final Runnable next;

	RestoreCallback(BackupQueueRunner owner, AppEntry app, ArchiveCache.ArchiveEntry archive, Runnable next) {
		this.owner = owner;
		this.app = app;
		this.archive = archive;
		this.next = next;
	}

	@Override
	public final void run() {
		if (owner.confirm && !BackupOps.restoreAppData(app, BackupOps.RestoreMode.FROM_BACKUP, archive, owner.activity)) owner.failCount++;
		next.run();
	}
}
