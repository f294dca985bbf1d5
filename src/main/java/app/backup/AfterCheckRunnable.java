package app.backup;

/**
 * Second step of an uninstall, once the app's process has been dealt with: stops the app when
 * process control is on, then uninstalls it; AppRefreshTask reports the outcome.
 */
final class AfterCheckRunnable implements Runnable {
	final PrepareRunnable state;
	private final boolean killFirst;

	AfterCheckRunnable(PrepareRunnable state, boolean killFirst) {
		this.state = state;
		this.killFirst = killFirst;
	}

	@Override
	public final void run() {
		if (killFirst) ProcessManager.killApp(state.app);
		BackupOps.backupAppData(state.app, false, new AppRefreshTask(this), state.prefs);
	}
}
