/*
 * Runnable that BlockingSessionRefresher.awaitRefresh posts to the main looper; unless cancelled,
 * it registers the refresher's AuthRequest as an AuthManager listener.
 */
package app.backup;

final class ListenerUnregisterTask implements Runnable {
  private AuthRequest.BlockingSessionRefresher refresher;
  private boolean cancelled;

  ListenerUnregisterTask(AuthRequest.BlockingSessionRefresher refresher, boolean cancelled) {
    this.refresher = refresher;
    this.cancelled = cancelled;
  }

  @Override
  public final void run() {
    // Re-adds it only when the caller did not cancel.
    if (!this.cancelled) {
      AuthManager.getInstance().addListener(this.refresher.boxSession);
    }

  }
}
