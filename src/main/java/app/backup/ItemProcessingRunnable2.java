/*
 * Clears the data of each AppEntry in a list in turn, on whichever thread runs this, and reports
 * progress through a ProgressDisplay. A shared CancelFlag is checked before each item. On cancel,
 * a toast is shown, the display is released and the cancel callback runs. Otherwise the loop is
 * followed by dismiss, a completion toast, the completion callback and release.
 */
package app.backup;

import android.content.Context;

import java.util.ArrayList;

final class ItemProcessingRunnable2 implements Runnable {
    private ArrayList app;
    private CancelFlag cancelFlag;
    private ProgressDisplay progressDisplay;
    private Context appContext;
    private Runnable cancelCallback;
    private Runnable completeCallback;
    /**
     * Counts items already started. It is post-incremented in updateProgress, so the first item
     * reports 0, the second 1, and so on.
     */
    private int pkgIndex;

    ItemProcessingRunnable2(ArrayList itemArrayList, CancelFlag cancelFlag, ProgressDisplay progressDisplay, Context context, Runnable cancelCallback, Runnable completeCallback) {
        this.app = itemArrayList;
        this.cancelFlag = cancelFlag;
        this.progressDisplay = progressDisplay;
        this.appContext = context;
        this.cancelCallback = cancelCallback;
        this.completeCallback = completeCallback;
        this.pkgIndex = 0;
    }

    @Override
    public final void run() {
        for (AppEntry pkg : (ArrayList<AppEntry>) this.app) {
            // Cancellation is only noticed between items; an item already being cleared finishes
            // first.
            if (this.cancelFlag.cancelled) {
                this.progressDisplay.showToast(this.appContext.getString(2131165878), 8, null);
                this.progressDisplay.release();
                this.cancelCallback.run();
                return;
            }
            this.progressDisplay.updateProgress(this.appContext.getString(2131165877), pkg.label, pkgIndex++);
            BackupOps.clearAppData(pkg, false);
        }
        // Unlike the cancel path, release comes after the callback here.
        this.progressDisplay.dismiss();
        this.progressDisplay.showToast(this.appContext.getString(2131165879), NotificationHelper.NotificationStyle.STYLE_BASIC, null);
        this.completeCallback.run();
        this.progressDisplay.release();
    }
}
