/*
 * Background task, started by AddonInstaller.scheduleTaskWithContext, that writes a market record
 * for one package. It shows a progress dialog and calls MarketDatabase.writeRecord synchronously
 * with the package manager and default preferences. It then posts the dismissal to the owner's
 * handler and shows a toast naming the app's label before releasing the display.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class ReinstallTask extends DeferredTask {
   private Context context;
   private AppEntry pkgInfo;

   ReinstallTask(Context context, AppEntry appEntry) {
      this.context = context;
      this.pkgInfo = appEntry;
   }

   @Override
   public final void run() {
      ProgressDisplay display = this.owner;
      Context context = this.context;
      display.show(context.getString(2131165874), context.getString(2131165265), -1, null, context);
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
      MarketDatabase.writeRecord(this.pkgInfo, this.context.getPackageManager(), preferences);
      ProgressController controller = this.owner;
      controller.handler.post(new DismissDialogTask(controller));
      ProgressDisplay resultDisplay = this.owner;
      String message = this.context.getString(2131165609, this.pkgInfo.label);
      int style = NotificationHelper.NotificationStyle.STYLE_SILENT;
      resultDisplay.showToast(message, 8, null);
      resultDisplay.release();
   }
}
