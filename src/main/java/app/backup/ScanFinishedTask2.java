/*
 * Posted by LogScanThread: it hides that thread's progress dialog and opens the log cleanup dialog
 * with the found files and their total size, using the thread's context.
 */
package app.backup;

import java.util.List;

final class ScanFinishedTask2 extends SafeRunnable {
    private LogScanThread owner; private List files; private long totalSize;
    ScanFinishedTask2(LogScanThread owner, List files, long totalSize) {
        this.owner = owner; this.files = files; this.totalSize = totalSize;
    }
    @Override public void doWork() {
        owner.progressDialog.hide();
        LogScanner.showLogCleanupDialog(files, totalSize, owner.context);
    }
}
