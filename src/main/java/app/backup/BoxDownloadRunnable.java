package app.backup;

/** Runs the Box sync on the host's progress display. */
final class BoxDownloadRunnable implements Runnable {
	private final DoActionRunnable host;

	BoxDownloadRunnable(DoActionRunnable host) {
		this.host = host;
	}

	@Override
	public final void run() {
		new BoxProvider(host.context, host.handler).runSync(host.progress, host.handler, host.context);
	}
}
