/*
 * Background task, started by AddonInstaller.launchOptionTask, that deletes the MarketDatabase
 * record for one package name while a progress dialog shows. The deletion runs synchronously in
 * run. Afterwards the dismissal is posted to the owner's handler, and a toast naming the app's
 * label is shown before the display is released.
 */
package app.backup;

import android.content.Context;

final class UninstallTask extends DeferredTask {
   private Context context;
   private AppEntry pkgInfo;

   UninstallTask(Context context, AppEntry appEntry) {
      this.context = context;
      this.pkgInfo = appEntry;
   }

   @Override
   public final void run() {
      ProgressDisplay display = this.owner;
      Context context = this.context;
      display.show(context.getString(2131165874), context.getString(2131165265), -1, null, context);
      MarketDatabase.deleteRecord(this.pkgInfo.packageName);
      ProgressController controller = this.owner;
      controller.handler.post(new DismissDialogTask(controller));
      ProgressDisplay resultDisplay = this.owner;
      String message = this.context.getString(2131165547, this.pkgInfo.label);
      int style = NotificationHelper.NotificationStyle.STYLE_SILENT;
      resultDisplay.showToast(message, 8, null);
      resultDisplay.release();
   }
}
