/*
 * Background thread that only constructs a ScanConnection, which starts connecting.
 */
package app.backup;

final class ConnectionStarter extends Thread {
    @Override
    public final void run() {
        new MediaScanQueue.ScanConnection();
    }
}
