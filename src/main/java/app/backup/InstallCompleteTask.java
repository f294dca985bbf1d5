/*
 * Completion step of a DownloadInstallTask: it posts the dialog dismissal to the owner's handler,
 * shows a result toast and releases the display.
 */
package app.backup;

import android.content.Context;

final class InstallCompleteTask implements Runnable {
   private DownloadInstallTask parent;

   InstallCompleteTask(DownloadInstallTask parent) {
      this.parent = parent;
   }

   @Override
   public final void run() {
      ProgressController controller = this.parent.owner;
      controller.handler.post(new DismissDialogTask(controller));
      ProgressDisplay display = this.parent.owner;
      Context context = this.parent.context;
      int messageId;
      // Three messages are possible. Without forceFlag there is one fixed message; with it,
      // Marshmallow or later gets a different one from older releases.
      if(this.parent.forceFlag) {
         if(AppEntry.isMarshmallowOrLater()) {
            messageId = 2131166499;
         } else {
            messageId = 2131165544;
         }
      } else {
         messageId = 2131165543;
      }

      String message = context.getString(messageId);
      int style = NotificationHelper.NotificationStyle.STYLE_SILENT;
      display.showToast(message, 8, null);
      display.release();
   }
}
