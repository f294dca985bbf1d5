/*
 * Abstract contract for reporting progress: show opens a display, updateProgress changes its
 * title, message and value, dismiss closes it, and showToast shows a short message.
 * DialogProgressDisplay implements it with a dialog.
 */
package app.backup;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows progress and toast messages to the user.
 */
public abstract class ProgressDisplay
{
  public abstract void updateProgress(String title, String message, int progress);

  public abstract void show(String title, String message, int progress,
    DialogInterface.OnCancelListener cancelListener, Context context);

  public abstract void release();

  public abstract void dismiss();

  public abstract void showToast(String str, int flag, Class activityClass);
}
