package app.backup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import java.util.List;

/** Finds log files under StoragePaths.logRoot as root and offers to delete them. */
public final class LogScanner implements DialogInterface.OnClickListener {
    static final String TAG = LogScanner.class.getName();
    static final String[] LOG_SUFFIXES = { ".log", ".txt", ".gz" };
    private final List<String> files;

    private LogScanner(List<String> files) {
        this.files = files;
    }

    /** Scans off the UI thread; the result comes back through ScanFinishedTask2. */
    public static void startLogScan(Context context) {
        ProgressDialog dialog = new NonCancelableProgressDialog(context);
        dialog.setMessage(context.getString(R.string.loading));
        dialog.show();
        new LogScanThread(new Handler(), dialog, context).start();
    }

    /** totalSize is in kB, as du gives it. */
    static void showLogCleanupDialog(List<String> files, long totalSize, Context context) {
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle(R.string.cleanup_system_logs);
        if (!files.isEmpty()) {
            adb.setMessage(context.getString(R.string.cleanup_system_logs_found, Integer.toString(files.size()),
                FileSizeFormatter.formatSize(totalSize << 10, false)));
            adb.setPositiveButton(R.string.yes, new LogScanner(files));
            adb.setNegativeButton(R.string.no, null);
        } else {
            adb.setMessage(R.string.cleanup_system_logs_nothing);
            adb.setNeutralButton(R.string.ok, null);
        }
        adb.show();
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ShellUtils.removePaths(files);
    }
}
