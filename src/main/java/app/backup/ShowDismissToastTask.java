/*
 * Ends a lookup by dismissing the shared progress dialog and showing a toast whose text is
 * formatted with the request's package name.
 */
package app.backup;

import android.app.ProgressDialog;

final class ShowDismissToastTask implements Runnable
{
    private ProgressDialog[] dialogHolder;
    private AppInfoLookupThread parent;

    ShowDismissToastTask(AppInfoLookupThread parent, ProgressDialog[] dialogHolder)
    {
        this.dialogHolder = dialogHolder;
        this.parent = parent;
    }

    @Override
    public final void run()
    {
        this.dialogHolder[0].dismiss();
        ToastHelper.showToast(this.parent.activity.getString(2131165979, new Object[] {this.parent.request.packageName}), 1);
    }
}
