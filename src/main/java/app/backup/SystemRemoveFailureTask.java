package app.backup;

import android.content.Context;

final class SystemRemoveFailureTask implements Runnable {
   private SystemRemoveTask parent;

   SystemRemoveFailureTask(SystemRemoveTask parent) {
      this.parent = parent;
   }

   /**
    * Dismisses the progress dialog and shows a failure toast with the app label. The app list is
    * not refreshed.
    */
   @Override
   public final void run() {
      ProgressController controller = this.parent.owner;
      controller.handler.post(new DismissDialogTask(controller));
      ProgressDisplay display = this.parent.owner;
      Context context = this.parent.context;
      String message = context.getString(2131165842, this.parent.pkgInfo.label);
      int style = NotificationHelper.NotificationStyle.STYLE_SILENT;
      display.showToast(message, 8, null);
      display.release();
   }
}
