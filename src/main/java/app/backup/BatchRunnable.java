/*
 * Walks a list of app entries, deleting each app's record from MarketDatabase while reporting
 * progress. It stops early once a shared cancel flag is set. Either path ends with a toast, its
 * own callback and releasing the reporter.
 */
package app.backup;

import android.content.Context;

import java.util.ArrayList;

final class BatchRunnable
implements Runnable {
    private CancelFlag cancelToken;
    private Context context;
    private int index;
    private ArrayList items;
    private Runnable onCancel;
    private Runnable onDone;
    private ProgressDisplay reporter;

    BatchRunnable(ArrayList arrayList, CancelFlag cancelFlag, ProgressDisplay progressDisplay, Context context, Runnable runnable, Runnable runnable2) {
        this.items = arrayList;
        this.cancelToken = cancelFlag;
        this.reporter = progressDisplay;
        this.context = context;
        this.onCancel = runnable;
        this.onDone = runnable2;
        this.index = 0;
    }

    @Override
    public final void run() {
        for (AppEntry appEntry : (ArrayList<AppEntry>)this.items) {
            // The flag is checked before each item, so a cancel takes effect between deletions,
            // never in the middle of one.
            if (this.cancelToken.cancelled) {
                String message = this.context.getString(2131166137);
                int style = NotificationHelper.NotificationStyle.STYLE_SILENT;
                this.reporter.showToast(message, 8, null);
                this.reporter.release();
                this.onCancel.run();
                return;
            }
            // The post-increment reports the first item as 0, the second as 1, and so on.
            this.reporter.updateProgress(this.context.getString(2131166136), appEntry.label, this.index++);
            // With no database path the deletion is skipped, but progress has already advanced for
            // this entry.
            if (MarketDatabase.getDbPath() == null) continue;
            MarketDatabase.deleteRecord(appEntry.packageName);
        }
        // On the normal path onDone runs before release; the cancel path releases first and then
        // runs onCancel.
        this.reporter.dismiss();
        this.reporter.showToast(this.context.getString(2131166139), NotificationHelper.NotificationStyle.STYLE_BASIC, null);
        this.onDone.run();
        this.reporter.release();
    }
}
