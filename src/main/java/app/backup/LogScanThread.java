/*
 * Scans the log directory on its own thread and keeps the entries whose names end in one of
 * LogScanner.LOG_SUFFIXES. It totals their disk usage and posts the list and total through the
 * handler to ScanFinishedTask2.
 */
package app.backup;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class LogScanThread extends Thread {
    private Handler handler; final ProgressDialog progressDialog; final Context context;

    LogScanThread(Handler handler, ProgressDialog progressDialog, Context context) {
        this.handler = handler; this.progressDialog = progressDialog; this.context = context;
    }

    @Override
    public final void run() {
        String logRoot = StoragePaths.logRoot;

        Set<String> logNames = new HashSet<String>();
        try {
            // A failed listing is only logged; the loop then works on whatever names were
            // collected, possibly none, and a result is still posted.
            ShellUtils.listEntriesStrict(logNames, logRoot, false);
        } catch (IOException e) {
            Log.e(LogScanner.TAG, "Exception while scanning system logs directory", e);
        } catch (InterruptedException e) {
            Log.e(LogScanner.TAG, "Exception while scanning system logs directory", e);
        }

        long totalSize = 0;
        List<String> completeLogNames = new ArrayList<String>();

        for (String logName : logNames) {
            for (String suffix : LogScanner.LOG_SUFFIXES) {
                if (logName.endsWith(suffix)) {
                    // Joined by plain concatenation, so logRoot must end with a separator.
                    String completeLogName = logRoot + logName;
                    Long ls = ShellUtils.diskUsage(completeLogName);
                    // A null size adds nothing, but the file is still listed; the break keeps a
                    // name matching several suffixes from being counted twice.
                    if (ls != null) totalSize += ls;
                    completeLogNames.add(completeLogName);
                    break;
                }
            }
        }

        handler.post(new ScanFinishedTask2(this, completeLogNames, totalSize));
    }
}
