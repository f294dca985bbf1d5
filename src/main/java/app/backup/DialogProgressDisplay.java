/*
 * Implements ProgressDisplay by posting one task per call to a Handler, so the ProgressDialog is
 * built, updated and dismissed on the handler's thread, in call order. The tasks share the
 * package-private progressDialog field: ShowProgressDialogTask sets it, UpdateProgressTask writes
 * to it and DismissProgressTask clears it, so show must be called before update or dismiss.
 */
package app.backup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * Progress display backed by a ProgressDialog. All dialog work is posted to the handler.
 */
public final class DialogProgressDisplay extends ProgressDisplay
{
  final Context context;

  ProgressDialog progressDialog;

  public final Handler handler;

  public DialogProgressDisplay(Context context)
  {
    // new Handler() binds to the calling thread's Looper, so this constructor must run on a thread
    // that has one, such as the main thread.
    this(context, new Handler());
  }

  public DialogProgressDisplay(Context context, Handler handler)
  {
    this.context = context;
    this.handler = handler;
  }

  @Override
  public final void dismiss()
  {
    this.handler.post(new DismissProgressTask(this));
  }

  @Override
  public final void showToast(String text, int length, Class cls)
  {
    // Null text posts nothing; length and cls are ignored, and ShowToastTask always shows a long
    // toast.
    if (text != null) {
      this.handler.post(new ShowToastTask(this, text));
    }
  }

  @Override
  public final void updateProgress(String title, String message, int progress)
  {
    this.handler.post(new UpdateProgressTask(this, progress, title, message));
  }

  @Override
  public final void show(String title, String message, int progress, DialogInterface.OnCancelListener cancelListener, Context context)
  {
    // The context argument is ignored; the dialog is built on the context given to the
    // constructor.
    this.handler.post(new ShowProgressDialogTask(this, cancelListener, title, message, progress));
  }

  @Override
  public final void release()
  {
  }
}
