/*
 * Sets the shared progress dialog's message to a fixed string and shows the dialog.
 */
package app.backup;

import android.app.ProgressDialog;

final class ShowLoadingMessageTask implements Runnable
{
    private AppInfoLookupThread parent;
    private ProgressDialog[] dialogHolder;

    ShowLoadingMessageTask(AppInfoLookupThread parent, ProgressDialog[] dialogHolder)
    {
        this.parent = parent;
        this.dialogHolder = dialogHolder;
    }

    @Override
    public final void run()
    {
        // Slot 0 must already hold the dialog from CreateProgressDialogTask; if it is empty, this
        // throws a NullPointerException.
        this.dialogHolder[0].setMessage(this.parent.activity.getString(2131165978));
        this.dialogHolder[0].show();
    }
}
