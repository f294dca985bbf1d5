/*
 * Runs on DialogProgressDisplay's handler and applies a new progress value, title and message to
 * the dialog ShowProgressDialogTask stored, so it must run after a show.
 */
package app.backup;

final class UpdateProgressTask extends SafeRunnable
{
  private String message;
  private int progress;
  private DialogProgressDisplay owner;

  private String title;

  UpdateProgressTask(DialogProgressDisplay owner, int progress, String title, String message)
  {
    this.owner = owner;
    this.progress = progress;
    this.title = title;
    this.message = message;
  }

  @Override
  public final void doWork()
  {
    owner.progressDialog.setProgress(progress);
    owner.progressDialog.setTitle(title);
    owner.progressDialog.setMessage(message);
  }
}
