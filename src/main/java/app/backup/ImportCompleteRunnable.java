package app.backup;

/** Runs on the screen's thread once the import thread ends, whatever its outcome: closes its progress dialog. */
final class ImportCompleteRunnable implements Runnable {
	private final ImportThread thread;

	ImportCompleteRunnable(ImportThread thread) {
		this.thread = thread;
	}

	@Override
	public final void run() {
		thread.progressDialog.dismiss();
	}
}
