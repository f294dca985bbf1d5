/*
 * Runs the given Runnable when the dialog is cancelled. The callback is run without a null check,
 * so it must be non-null.
 */
package app.backup;

import android.content.DialogInterface;

final class CancelRunnableListener implements DialogInterface.OnCancelListener {
   private Runnable callback;

   CancelRunnableListener(Runnable callback) {
      this.callback = callback;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      this.callback.run();
   }
}
