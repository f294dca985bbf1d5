/*
 * Posted by DialogProgressDisplay.dismiss: on the handler's thread it dismisses the shared dialog
 * and clears the field so a later show builds a new one.
 */
package app.backup;

final class DismissProgressTask extends SafeRunnable
{
  private DialogProgressDisplay owner;

  DismissProgressTask(DialogProgressDisplay owner)
  {
    this.owner = owner;
  }

  @Override
  public final void doWork()
  {
    owner.progressDialog.dismiss();
    owner.progressDialog = null;
  }
}
