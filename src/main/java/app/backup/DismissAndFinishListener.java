/*
 * Click handler for the import error dialog: it finishes the import activity, reached through the
 * error task's loader thread, and ignores which button was pressed.
 */
package app.backup;

import android.content.DialogInterface;

final class DismissAndFinishListener implements DialogInterface.OnClickListener
{
    private ErrorDialogTask errorTask;
    
    DismissAndFinishListener(final ErrorDialogTask errorTask) {
        this.errorTask = errorTask;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        this.errorTask.loaderThread.activity.finish();
    }
}
