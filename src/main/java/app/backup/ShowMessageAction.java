/*
 * SafeRunnable whose doWork calls MainActivity.showMessage, passing along unchanged the activity,
 * the resource id and the CharSequence message given at construction.
 */
package app.backup;

import com.pridatia.TitaniumBackup.MainActivity;

public final class ShowMessageAction extends SafeRunnable {
  private MainActivity activity;

  private int messageResId;

  private CharSequence message;

  public ShowMessageAction(MainActivity activity,
                           int messageResId, CharSequence message) {
    this.activity = activity;
    this.messageResId = messageResId;
    this.message = message;
  }

  @Override
  public final void doWork() {
    MainActivity.showMessage(activity, messageResId, message);
  }
}
