package app.backup;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * Queues scans and deletes for the MediaScanner and processes them on a
 * background thread while a MediaScanner connection is held.
 */
public final class MediaScanQueue {
    static final String TAG = MediaScanQueue.class.getName();
    static final Object lock = new Object();
    /**
     * Null whenever no connection owns the queue. A non-null list, even an empty one, means a
     * processor is running or starting. Only read or changed while holding lock.
     */
    static ArrayList<ScanRequest> pendingRequests = null;

    // Adds a request to the queue and starts a connection if none is running
    private static void enqueue(File file, boolean scan) {
        boolean newjob = false;
        synchronized (lock) {
            // A null queue means no connection is currently processing requests
            if (pendingRequests == null) newjob = true;
            if (newjob) pendingRequests = new ArrayList<ScanRequest>();

            pendingRequests.add(new ScanRequest(file, scan));
            // Wakes a processor waiting on an empty queue so it takes this request before its
            // one-minute timeout.
            lock.notifyAll();
        }
        // Started outside the lock. Only the caller that found a null queue starts a connection,
        // so concurrent calls share one.
        if (newjob) new ConnectionStarter().start();
    }

    public static void scanFile(File file) {
        enqueue(file, true);
    }

    public static void deleteFile(File file) {
        enqueue(file, false);
    }

    public static void queueScan(File file) {
        enqueue(file, true);
    }

    public static void queueDelete(File file) {
        enqueue(file, false);
    }

    final static class ScanConnection implements MediaScannerConnection.MediaScannerConnectionClient {
        MediaScannerConnection scanner;

        public ScanConnection() {
            // Requests are already queued by enqueue, so the empty array makes this call only
            // connect.
            connect(new ScanRequest[]{});
        }

        // Puts the given requests back at the front of the queue and connects to the MediaScanner
        final void connect(ScanRequest[] paramPendingRequests) {
            synchronized (MediaScanQueue.lock) {
                for (int i = 0; i < paramPendingRequests.length; i++) {
                    // Inserting at index i keeps the given requests in their order, ahead of
                    // anything queued since. The queue is non-null here because only an exiting
                    // processor sets it to null.
                    MediaScanQueue.pendingRequests.add(i, paramPendingRequests[i]);
                }
            }
            scanner = new MediaScannerConnection(AppContext.appContext, this);
            Log.d(MediaScanQueue.TAG, "Connecting to MediaScanner");
            scanner.connect();
        }

        @Override
        public final void onMediaScannerConnected() {
            // Requests are handled on their own thread rather than inside the callback.
            new ScanProcessor(this).start();
        }

        @Override
        public final void onScanCompleted(String paramString, Uri paramUri) {
            Log.i(MediaScanQueue.TAG, "MediaScanner has completed for: " + paramString);
        }
    }

    final static class ScanRequest {
        public final File file;
        public final boolean scan;

        public ScanRequest(File file, boolean scan) {
            this.file = file;
            this.scan = scan;
        }
    }
}
