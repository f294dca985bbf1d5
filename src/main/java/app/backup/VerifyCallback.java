/*
 * Result callback that treats the result as a path string. It asks
 * BackupActionDialog.copyBackupToStorage to copy the entry's backup to that path using the
 * password, then shows a toast for the outcome. ConfirmClickListener3 supplies such a path string.
 */
package app.backup;

import android.app.Activity;
import android.widget.Toast;

import java.io.File;

final class VerifyCallback implements ResultCallback {
  private AppEntry item;

  private File file;

  private String password;

  private Activity activity;

  private Runnable onSuccess;

  VerifyCallback(AppEntry item, File file, String password,
                 Activity activity, Runnable onSuccess) {
    this.item = item;
    this.file = file;
    this.password = password;
    this.activity = activity;
    this.onSuccess = onSuccess;
  }

  @Override
  public final void onResult(Object result) {
    // A result that is not a String throws ClassCastException here.
    String path = (String) result;

    // A false return is reported as an incorrect password, with the password inserted into the
    // message. onSuccess runs only after a successful copy.
    if (!BackupActionDialog.copyBackupToStorage(item, path, file, password)) {
      ToastHelper.showToast(
          activity.getString(R.string.backup_incorrect_password, password),
          Toast.LENGTH_LONG);
    } else {
      ToastHelper.showToast(
          activity.getString(R.string.backup_operation_successful),
          Toast.LENGTH_LONG);
      onSuccess.run();
    }
  }
}
