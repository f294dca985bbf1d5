/*
 * Dialog click handler that creates the directory at path through ShellUtils.makeDirectory and
 * then passes the same path string to the callback, whichever button was pressed.
 */
package app.backup;

import android.content.DialogInterface;

final class ConfirmClickListener3 implements DialogInterface.OnClickListener {
  private String path;

  private ResultCallback callback;

  ConfirmClickListener3(String path, ResultCallback callback) {
    this.path = path;
    this.callback = callback;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    ShellUtils.makeDirectory(path);

    callback.onResult(path);
  }
}
