/*
 * Dismisses the shared progress dialog and shows a fixed error toast. Unlike the sibling tasks, it
 * takes the string from ToastHelper.appContext rather than from the activity.
 */
package app.backup;

import android.app.ProgressDialog;

final class ShowErrorToastTask implements Runnable
{
    private AppInfoLookupThread parent;
    private ProgressDialog[] dialogHolder;

    ShowErrorToastTask(AppInfoLookupThread parent, ProgressDialog[] dialogHolder)
    {
        this.parent = parent;
        this.dialogHolder = dialogHolder;
    }

    @Override
    public final void run()
    {
        this.dialogHolder[0].dismiss();
        ToastHelper.showToast(ToastHelper.appContext.getString(2131165980), 1);
    }
}
