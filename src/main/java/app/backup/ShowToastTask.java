/*
 * Shows the given text as a long toast when run on DialogProgressDisplay's handler.
 */
package app.backup;

import android.widget.Toast;

public final class ShowToastTask extends SafeRunnable
{
  private DialogProgressDisplay owner;

  private String text;

  public ShowToastTask(DialogProgressDisplay owner, String text)
  {
    this.owner = owner;
    this.text = text;
  }

  @Override
  public final void doWork()
  {
    ToastHelper.showToast(text, Toast.LENGTH_LONG);
  }
}
