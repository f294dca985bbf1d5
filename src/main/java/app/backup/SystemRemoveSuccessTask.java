package app.backup;

import android.content.Context;

final class SystemRemoveSuccessTask implements Runnable {
   private SystemRemoveTask parent;

   SystemRemoveSuccessTask(SystemRemoveTask parent) {
      this.parent = parent;
   }

   @Override
   public final void run() {
      ProgressController controller = this.parent.owner;
      controller.handler.post(new DismissDialogTask(controller));
      ProgressDisplay display = this.parent.owner;
      Context context = this.parent.context;
      String message = context.getString(2131165699, this.parent.pkgInfo.label);
      int style = NotificationHelper.NotificationStyle.STYLE_SILENT;
      display.showToast(message, 8, null);
      display.release();
      // Only the success path refreshes the main list, posting the refresh to the parent's handler
      // after the toast.
      this.parent.handler.post(new RefreshAdapterTask((CloudSync) null));
   }
}
