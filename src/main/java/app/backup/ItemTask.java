package app.backup;

/** Runs the Dropbox sync on the host's progress display. */
final class ItemTask implements Runnable {
	private final DoActionRunnable host;

	ItemTask(DoActionRunnable host) {
		this.host = host;
	}

	@Override
	public final void run() {
		new DropboxBackend(host.context).runSync(host.progress, host.handler, host.context);
	}
}
