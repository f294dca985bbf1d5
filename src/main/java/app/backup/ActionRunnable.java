/*
 * Runs a sync through GoogleDriveStorage, built from the host's context, and reports to the host's
 * progress display.
 */
package app.backup;

final class ActionRunnable implements Runnable {

    private DoActionRunnable host;

    ActionRunnable(final DoActionRunnable host) {
        this.host = host;
    }

    @Override
    public final void run() {
        final GoogleDriveStorage transport;
        transport = new GoogleDriveStorage(this.host.context);
        transport.runSync(this.host.progress, null, this.host.context);
    }
}
