/*
 * Replaces the shared progress dialog with an alert whose message joins two strings with a blank
 * line between them, the second formatted with a third string.
 */
package app.backup;

import android.app.AlertDialog;
import android.app.ProgressDialog;

final class ShowErrorDetailsTask implements Runnable
{
    private AppInfoLookupThread parent;
    private ProgressDialog[] dialogHolder;

    ShowErrorDetailsTask(AppInfoLookupThread parent, ProgressDialog[] dialogHolder)
    {
        this.parent = parent;
        this.dialogHolder = dialogHolder;
    }

    @Override
    public final void run()
    {
        this.dialogHolder[0].dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.parent.activity);
        builder.setTitle(2131165298);
        builder.setMessage(this.parent.activity.getString(2131165998) + "\n\n" + this.parent.activity.getString(2131165999, new Object[] {this.parent.activity.getString(2131165992)}));
        // A neutral button with a null listener only closes the alert, because AlertDialog
        // dismisses itself when any of its buttons is pressed.
        builder.setNeutralButton(2131165228, null);
        builder.show();
    }
}
