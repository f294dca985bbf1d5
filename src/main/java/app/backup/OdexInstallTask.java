/*
 * Extracts native libraries from the install APK for one package through
 * ShellUtils.extractNativeLibraries, passing along whether it is a system app. installWithOdex
 * puts it at the head of the task list for the system-partition path.
 */
package app.backup;

import android.app.Activity;
import android.content.SharedPreferences;

import java.io.File;

final class OdexInstallTask implements Runnable {
   private Activity activity;
   private File apkFile;
   private boolean isSystem;
   private AppEntry pkgInfo;
   private SharedPreferences preferences;

   OdexInstallTask(AppEntry appEntry, File apkFile, boolean isSystem, SharedPreferences preferences, Activity activity) {
      this.pkgInfo = appEntry;
      this.apkFile = apkFile;
      this.isSystem = isSystem;
      this.preferences = preferences;
      this.activity = activity;
   }

   @Override
   public final void run() {
      ShellUtils.extractNativeLibraries(this.pkgInfo, this.apkFile, this.isSystem, this.preferences, this.activity);
   }
}
