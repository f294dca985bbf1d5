/*
 * Runs on DialogProgressDisplay's handler to build and show a new progress dialog, storing it in
 * the owner's shared progressDialog field for later update and dismiss tasks.
 */
package app.backup;

import android.app.ProgressDialog;
import android.content.DialogInterface;

final class ShowProgressDialogTask extends SafeRunnable
{
  private DialogInterface.OnCancelListener cancelListener;

  private String message;
  private int max;
  private DialogProgressDisplay owner;

  private String title;

  ShowProgressDialogTask(DialogProgressDisplay owner, DialogInterface.OnCancelListener cancelListener, String title, String message, int max)
  {
    this.owner = owner;
    this.cancelListener = cancelListener;
    this.title = title;
    this.message = message;
    this.max = max;
  }

  @Override
  public final void doWork()
  {
    assert owner.progressDialog == null;
    owner.progressDialog = new NonCancelableProgressDialog(owner.context);

    // Cancelable only when a cancel listener is given.
    owner.progressDialog.setCancelable(cancelListener != null);
    // Touching outside never cancels, even when cancelling with the back key is allowed.
    owner.progressDialog.setCanceledOnTouchOutside(false);
    if (cancelListener != null) {
      owner.progressDialog.setOnCancelListener(cancelListener);
    }
    owner.progressDialog.setTitle(title);
    owner.progressDialog.setMessage(message);
    owner.progressDialog.setMax(max);
    // -1 keeps the default spinner style; any other value, such as 100, gives a horizontal bar
    // that later setProgress calls fill up to that maximum.
    if (max != -1) {
      owner.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    }
    owner.progressDialog.show();
  }
}
