/*
 * Drains the shared MediaScanQueue on its own thread once a MediaScanner connection is up. Each
 * pass copies all pending requests under the lock and empties the queue. It then sends scans to
 * the scanner, and removes media entries for deletes unless a preference turns deletes off. If the
 * queue stays empty after a one-minute wait, it sets the queue to null and disconnects.
 */
package app.backup;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

final class ScanProcessor extends Thread {
    private MediaScanQueue.ScanConnection connection;

    ScanProcessor(MediaScanQueue.ScanConnection paramConnection) {
        connection = paramConnection;
    }

    @Override
    public final void run() {
        ContentResolver contentResolver = AppContext.appContext.getContentResolver();
        Uri externalContentUri = Uri.parse("content://media/external/file");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppContext.appContext);
        // Read once per thread, so a changed setting only applies to the next processor.
        boolean isMediaScannerNoDelete = PrefUtils.getMediaScannerNoDelete(preferences);
        while (true) {
            MediaScanQueue.ScanRequest[] arrayOfPendingRequest = null;
            synchronized (MediaScanQueue.lock) {
                if (MediaScanQueue.pendingRequests.isEmpty()) {
                    // Wait up to a minute for new requests before giving up the connection
                    try {
                        // The notifyAll in enqueue ends this wait early, and wait releases the
                        // lock meanwhile.
                        MediaScanQueue.lock.wait(60000L);
                    } catch (InterruptedException localInterruptedException) {
                        localInterruptedException.printStackTrace();
                    }
                    if (MediaScanQueue.pendingRequests.isEmpty()) {
                        // Null tells enqueue that no processor is running, so its next call starts
                        // a new connection; doing this under the lock means no request can slip in
                        // unseen.
                        MediaScanQueue.pendingRequests = null;
                    }
                }
                if (MediaScanQueue.pendingRequests != null) {
                    // Copying and then clearing lets new requests queue up while this batch runs
                    // without the lock.
                    arrayOfPendingRequest = MediaScanQueue.pendingRequests.toArray(new MediaScanQueue.ScanRequest[MediaScanQueue.pendingRequests.size()]);
                    MediaScanQueue.pendingRequests.clear();
                }
            }
            if (arrayOfPendingRequest == null) {
                Log.d(MediaScanQueue.TAG, "Disconnecting from MediaScanner");
                connection.scanner.disconnect();
                return;
            }
            MediaScanQueue.ScanRequest[] arrayOfScanRequest1 = arrayOfPendingRequest;
            int scanRequestsSize = arrayOfScanRequest1.length;
            for (int i = 0; i < scanRequestsSize; ++i) {
                MediaScanQueue.ScanRequest scanRequest = arrayOfScanRequest1[i];
                if (scanRequest.scan) {
                    try {
                        connection.scanner.scanFile(scanRequest.file.getAbsolutePath(), null);
                    } catch (IllegalStateException illegalStateExp) {
                        Log.w(MediaScanQueue.TAG, "Oops, we got a MediaScanner connection problem. Let's try to reconnect ...", illegalStateExp);
                        // Every request in this batch goes back to the front of the queue,
                        // including ones already handled. The new connection's callback starts
                        // another processor, so this one stops.
                        connection.connect(arrayOfPendingRequest);
                        return;
                    }
                } else {
                    if (isMediaScannerNoDelete) {
                        continue;
                    }
                    String absPath = scanRequest.file.getAbsolutePath();
                    try {
                        int deleteResult = contentResolver.delete(externalContentUri, "_data = ?", new String[]{absPath});
                        // A result of -1 is treated as failure; any other count is logged as
                        // removed rows.
                        if (deleteResult != -1) {
                            Log.i(MediaScanQueue.TAG, "MediaScanner has deleted " + deleteResult + " entries for: " + absPath);
                        } else {
                            Log.e(MediaScanQueue.TAG, "Oops! MediaScanner failed to delete entries. This broken ROM might cause TB to crash.");
                        }
                    } catch (UnsupportedOperationException unsuppOpExp) {
                        Log.w(MediaScanQueue.TAG, "Cannot delete MediaScanner entries for: " + absPath);
                    }
                }
            }
        }
    }
}
