package app.backup;

import android.app.ProgressDialog;
import android.os.Handler;

import java.util.Collections;
import java.util.TreeMap;

/**
 * Background thread that scans one folder and hands the sorted results back through the handler.
 */
final class ScanThread2 extends Thread {
    final StorageFile data;
    private Handler handler;
    final ProgressDialog progressDialog;
    final BackupFolderPreference owner;

    ScanThread2(BackupFolderPreference owner, StorageFile data,
            ProgressDialog progressDialog, Handler handler) {
        super();
        this.owner = owner;
        this.data = data;
        this.progressDialog = progressDialog;
        this.handler = handler;
    }

    @Override
    public final void run() {
        // A null folder fails at once on this thread, before any scan state is built.
        if (this.data == null) {
            throw new RuntimeException();
        } else {
            // Results sorted in descending key order
            TreeMap results = new TreeMap(Collections.reverseOrder());
            BackupFolderPreference.ScanState state = new BackupFolderPreference.ScanState(this.progressDialog, this.handler);
            this.owner.scanFolder(this.data, results, state);
            // The results are posted so that the result task runs on the handler's thread, not on
            // the scanning thread.
            this.handler.post(new ShowItemsDialogTask(this, results));
        }
    }
}
