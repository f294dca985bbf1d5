package app.backup;

/** Reloads the package info of an app once its step is done, then goes on with the next app. */
final class ItemCallback implements Runnable {
	private final ItemProcessingRunnable owner;
	private final AppEntry app;
	private final Runnable next;

	ItemCallback(ItemProcessingRunnable owner, AppEntry app, Runnable next) {
		this.owner = owner;
		this.app = app;
		this.next = next;
	}

	@Override
	public final void run() {
		app.refreshPackageInfo(owner.context.getPackageManager());
		next.run();
	}
}
