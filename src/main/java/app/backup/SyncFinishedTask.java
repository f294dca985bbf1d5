/*
 * Runs on the handler's thread after SyncLauncher finishes: it dismisses the init dialog, then
 * calls startSync without a display, taking the background-service path.
 */
package app.backup;

final class SyncFinishedTask extends SafeRunnable {

	private SyncLauncher launcher;
	private String result;

	SyncFinishedTask(SyncLauncher launcher, String result) {
		this.launcher = launcher;
		this.result = result;
	}

	@Override
	public final void doWork() {
		launcher.dialog.dismiss();
		launcher.owner.startSync(result, null, launcher.handler, launcher.context);
	}
}
