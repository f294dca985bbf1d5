package app.backup;

/** Schedules the next wakeup again after the schedules changed. */
final class ReloadSyncRunnable implements Runnable {
	private final RefreshTabRunnable parent;

	ReloadSyncRunnable(RefreshTabRunnable parent) {
		this.parent = parent;
	}

	@Override
	public final void run() {
		ScheduleService.scheduleNextWakeup(null, parent.tabFactory.activity);
	}
}
