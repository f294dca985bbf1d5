package app.backup;

/**
 * Runs on the main thread, re-adding the refresher's request as a session listener.
 */
final class ListenerUnregisterTask implements Runnable {
  private AuthRequest.BlockingSessionRefresher refresher;
  private boolean cancelled;

  ListenerUnregisterTask(AuthRequest.BlockingSessionRefresher refresher, boolean cancelled) {
    this.refresher = refresher;
    this.cancelled = false;
  }

  @Override
  public final void run() {
    // cancelled is always false here, so run always re-adds it.
    if (!this.cancelled) {
      AuthManager.getInstance().addListener(this.refresher.boxSession);
    }

  }
}
