/*
 * Dismisses the shared progress dialog and shows an alert whose message is a format string filled
 * with the caller-supplied message, with one neutral button that only closes the alert.
 */
package app.backup;

import android.app.AlertDialog;
import android.app.ProgressDialog;

final class ShowErrorDialogTask implements Runnable
{
    private AppInfoLookupThread parent;
    private ProgressDialog[] dialogHolder;
    private String message;

    ShowErrorDialogTask(AppInfoLookupThread parent, ProgressDialog[] dialogHolder, String message)
    {
        this.parent = parent;
        this.dialogHolder = dialogHolder;
        this.message = message;
    }

    @Override
    public final void run()
    {
        // The progress dialog in slot 0 is dismissed before the alert is built, so slot 0 must
        // already be filled.
        this.dialogHolder[0].dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.parent.activity);
        builder.setTitle(2131165298);
        builder.setMessage(this.parent.activity.getString(2131166088, this.message));
        builder.setNeutralButton(2131165228, null);
        builder.show();
    }
}
