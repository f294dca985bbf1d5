/*
 * Updates the shared progress dialog with a format string filled with the given message and shows
 * it. Repeated runs change the text of the same dialog instead of creating a new one.
 */
package app.backup;

import android.app.ProgressDialog;

final class ShowProgressMessageTask implements Runnable
{
    private AppInfoLookupThread parent;
    private ProgressDialog[] dialogHolder;
    private String message;

    ShowProgressMessageTask(AppInfoLookupThread parent, ProgressDialog[] dialogHolder, String message)
    {
        this.parent = parent;
        this.dialogHolder = dialogHolder;
        this.message = message;
    }

    @Override
    public final void run()
    {
        this.dialogHolder[0].setMessage(this.parent.activity.getString(2131165977, this.message));
        this.dialogHolder[0].show();
    }
}
