/*
 * Creates the NonCancelableProgressDialog for a lookup on the parent thread's activity and stores
 * it in the first slot of the shared holder.
 */
package app.backup;

import android.app.ProgressDialog;

final class CreateProgressDialogTask implements Runnable
{
    private AppInfoLookupThread parent;
    private ProgressDialog[] dialogHolder;

    CreateProgressDialogTask(AppInfoLookupThread parent, ProgressDialog[] dialogHolder)
    {
        this.parent = parent;
        this.dialogHolder = dialogHolder;
    }

    @Override
    public final void run()
    {
        // The other tasks that share this holder read slot 0, so this task must run before them.
        this.dialogHolder[0] = new NonCancelableProgressDialog(this.parent.activity);
    }
}
