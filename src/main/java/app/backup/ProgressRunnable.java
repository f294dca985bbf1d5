/*
 * Posts one progress update. It passes the same string resource that BackupTask2 shows when it
 * skips a backup, together with the entry's label and index, to ProgressDisplay.updateProgress.
 */
package app.backup;

import android.content.Context;

final class ProgressRunnable implements Runnable {
    private ProgressDisplay progressDisplay;

    private Context context;

    private AppEntry settings;

    private int index;

    ProgressRunnable(ProgressDisplay progressDisplay, Context context, AppEntry settings, int index) {
        this.progressDisplay = progressDisplay;
        this.context = context;
        this.settings = settings;
        this.index = index;
    }

    /* Shows the progress message with the entry's label and index. */
    @Override
    public final void run() {
        AppEntry appEntry = this.settings;
        progressDisplay.updateProgress(
                context.getString(2131165274),
                appEntry.label,
                index);
    }
}
