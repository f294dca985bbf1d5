/*
 * Blocks until the package manager reports the package installed, polling every 10 ms through
 * waitForPackageOptional with waitUntilInstalled set, then refreshes its label.
 */
package app.backup;

import android.app.Activity;
import android.content.pm.PackageManager;

final class PackageRefreshTask implements Runnable {
   private AppEntry pkgInfo;
   private Activity activity;

   PackageRefreshTask(AppEntry appEntry, Activity activity) {
      this.pkgInfo = appEntry;
      this.activity = activity;
   }

   @Override
   public final void run() {
      assert this.pkgInfo != null;

      PackageManager packageManager = this.activity.getPackageManager();
      AddonInstaller.waitForPackageOptional(this.pkgInfo, true, packageManager, this.activity);
   }
}
