/*
 * Posted by SystemInstallSuccessTask; its SafeRunnable doWork tells the main list adapter that its
 * data changed.
 */
package app.backup;

import com.pridatia.TitaniumBackup.MainActivity;

final class RefreshAdapterTask extends SafeRunnable {
   private SystemInstallSuccessTask parent;

   RefreshAdapterTask(SystemInstallSuccessTask parent) {
      this.parent = parent;
   }

   @Override
   public final void doWork() {
      MainActivity.getAdapter().notifyDataSetChanged();
   }
}
