/*
 * Handler task that refreshes the activity's views once IntegrateThread finishes.
 */
package app.backup;

final class ScanFinishedTask extends SafeRunnable {

	private IntegrateThread updateThread;

	ScanFinishedTask(IntegrateThread t) {
		this.updateThread = t;
	}

	public final void doWork() {
		updateThread.activity.refreshViews();
	}
}
