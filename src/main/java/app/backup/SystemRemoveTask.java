/*
 * Background task, started by AddonInstaller.launchUpdateTask, that shows a progress dialog and
 * passes one package to BackupOps.backupSystemApk with SystemRemoveSuccessTask and
 * SystemRemoveFailureTask callbacks. run leaves the dialog open, and the callbacks receive this
 * task. Preferences come from the application context.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class SystemRemoveTask extends DeferredTask {
   final Context context;
   final AppEntry pkgInfo;

   SystemRemoveTask(Context context, AppEntry appEntry) {
      this.context = context;
      this.pkgInfo = appEntry;
   }

   @Override
   public final void run() {
      ProgressDisplay display = this.owner;
      Context context = this.context;
      display.show(context.getString(2131165874), context.getString(2131165265), -1, null, context);
      SystemRemoveSuccessTask onSuccess = new SystemRemoveSuccessTask(this);
      SystemRemoveFailureTask onFailure = new SystemRemoveFailureTask(this);
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());
      BackupOps.backupSystemApk(this.pkgInfo, onSuccess, onFailure, this.context.getApplicationContext(), preferences);
   }
}
