/*
 * Runnable that PackageListLoader posts to the UI thread when readBackup returns null. It
 * dismisses the loader's progress dialog and shows an alert whose neutral button finishes the
 * activity through DismissAndFinishListener; DialogCancelListener handles cancelling the dialog.
 */
package app.backup;

import android.app.AlertDialog;

final class ErrorDialogTask implements Runnable
{
    final PackageListLoader loaderThread;
    
    ErrorDialogTask(final PackageListLoader loaderThread) {
        this.loaderThread = loaderThread;
    }
    
    @Override
    public final void run() {
        this.loaderThread.progressDialog.dismiss();
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.loaderThread.activity);
        alertDialogBuilder.setTitle(2131165298);
        alertDialogBuilder.setMessage(2131166393);
        alertDialogBuilder.setNeutralButton(2131165228, new DismissAndFinishListener(this));
        alertDialogBuilder.setOnCancelListener(new DialogCancelListener(this));
        alertDialogBuilder.show();
    }
}
