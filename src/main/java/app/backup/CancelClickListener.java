/*
 * Dialog click handler that ignores the pressed button and shows a string resource as a toast.
 */
package app.backup;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
  CancelClickListener() {
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    ToastHelper.showToast(ToastHelper.appContext.getString(2131165325), 1);
  }
}
