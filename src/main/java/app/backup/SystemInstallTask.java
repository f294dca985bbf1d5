/*
 * Background task, started by AddonInstaller.launchSimpleTask, that shows a progress dialog and
 * hands one package to BackupOps.restoreSystemApkWithOdex with a success and a failure callback.
 * Both callbacks read its context and pkgInfo. run leaves the dialog open; closing it is left to
 * the callbacks.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class SystemInstallTask extends DeferredTask {
   final Context context;
   final AppEntry pkgInfo;

   SystemInstallTask(Context context, AppEntry appEntry) {
      this.context = context;
      this.pkgInfo = appEntry;
   }

   @Override
   public final void run() {
      ProgressDisplay display = this.owner;
      Context context = this.context;
      display.show(context.getString(2131165874), context.getString(2131165265), -1, null, context);
      SystemInstallSuccessTask onSuccess = new SystemInstallSuccessTask(this);
      SystemInstallFailureTask onFailure = new SystemInstallFailureTask(this);
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());
      BackupOps.restoreSystemApkWithOdex(this.pkgInfo, onSuccess, onFailure, this.context.getApplicationContext(), preferences);
   }
}
