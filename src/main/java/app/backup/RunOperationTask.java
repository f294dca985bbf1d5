/*
 * Runs MarketCheckin.handleCheckin with the lookup thread's request, the app details found and the
 * thread's activity, then dismisses the progress dialog held in the shared holder.
 */
package app.backup;

import android.app.ProgressDialog;

final class RunOperationTask implements Runnable
{
    private AppInfoLookupThread parent;
    private MarketProto.AppDetails callback;
    private ProgressDialog[] dialogHolder;

    RunOperationTask(AppInfoLookupThread parent, MarketProto.AppDetails callback, ProgressDialog[] dialogHolder)
    {
        this.parent = parent;
        this.callback = callback;
        this.dialogHolder = dialogHolder;
    }

    @Override
    public final void run()
    {
        MarketCheckin.handleCheckin(this.parent.request, this.callback, this.parent.activity);
        // Dismissal follows the call, so the progress dialog stays up while handleCheckin runs;
        // slot 0 must already hold the dialog.
        this.dialogHolder[0].dismiss();
    }
}
