/*
 * Background task that restores one AppEntry through PackageActions.restore while a progress
 * dialog is shown. InstallCompleteTask and onDone are handed to the restore as follow-up tasks.
 * InstallCompleteTask reads context and forceFlag from this object.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.Vector;

final class DownloadInstallTask extends DeferredTask {
   final Context context;
   final boolean forceFlag;
   private Runnable onDone;
   private AppEntry pkgInfo;

   DownloadInstallTask(Context context, boolean forceFlag, Runnable onDone, AppEntry appEntry) {
      this.context = context;
      this.forceFlag = forceFlag;
      this.onDone = onDone;
      this.pkgInfo = appEntry;
   }

   /**
    * Shows the progress dialog and then starts the restore. InstallCompleteTask is queued before
    * onDone. A failed restore takes its tasks back, closes the dialog and runs only onDone.
    */
   @Override
   public final void run() {
      ProgressDisplay display = this.owner;
      Context context = this.context;
      display.show(context.getString(2131165874), context.getString(2131165265), -1, null, context);
      InstallCompleteTask completeTask = new InstallCompleteTask(this);
      Vector<Runnable> tasks = new Vector<Runnable>();
      tasks.add(completeTask);
      tasks.add(this.onDone);

      try {
         SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
         PackageActions.restore(this.pkgInfo, this.forceFlag, tasks, preferences);
      } catch (IOException e) {
         e.printStackTrace();
         abandon(tasks);
      } catch (InterruptedException e) {
         e.printStackTrace();
         abandon(tasks);
      }

   }

   /**
    * Failure path: takes this run's tasks out of the shared installOperation, then closes and
    * releases the progress display. It posts onDone to the owner's handler rather than running it
    * on the worker thread, and skips it when null.
    */
   private void abandon(Vector<Runnable> tasks) {
      PackageActions.installOperation.pendingTasks.removeAll(tasks);
      this.owner.dismiss();
      this.owner.release();
      if(this.onDone != null) {
         this.owner.handler.post(this.onDone);
      }
   }
}
