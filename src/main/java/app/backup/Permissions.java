/*
 * Checks this app's permissions and, when one is missing, tries to grant it by running pm grant on
 * its own package through a ShellCommand in the PM SELinux type. acquirePermission then checks the
 * permission again, so it returns true only when the permission was absent before and present
 * after.
 */
package app.backup;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.IOException;

public final class Permissions {
  private static final String TAG = Permissions.class.getName();

  public static final String[] PERMISSIONS = {
    "android.permission.READ_EXTERNAL_STORAGE",
    "android.permission.WRITE_EXTERNAL_STORAGE",
    "android.permission.READ_PHONE_STATE",
    "android.permission.GET_ACCOUNTS"
  };
  
  /** Returns whether or not a particular permission is granted to this application. */
  public static boolean hasPermission(String perm) {
    return AppContext.appContext.checkCallingOrSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
  }
  
  /**
   * Acquires a particular Android permission if necessary. Returns whether or not the permission
   * was just acquired (true=acquired). (If the permission is already granted, this will do nothing.)
   */
  public static boolean acquirePermission(String permission, boolean tmp) {
    // Already granted gives false, because false here means nothing was newly acquired.
    if (hasPermission(permission)) {
      return false;
    }
    
    // With tmp set, a grant is tried only from API 16 up to the level just before Lollipop;
    // outside that range the method logs and gives up.
    if (tmp) {
      if (!AppEntry.isApiAtLeast(16)) {
        Log.w(TAG, "Permission \"" + permission + "\" is denied and we can't acquire it, because that requires Jelly Bean or above.");
        return false;
      }

      if (AppEntry.isLollipopOrLater()) {
        Log.w(TAG, "Permission \"" + permission + "\" is denied and we can't acquire it, because we're on Android L or later.");
        return false;
      }
    }
    
    Log.i(TAG, "Trying to acquire permission \"" + permission + "\".");
    
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.appContext);
    
    // Any restore mode other than SYNC backgrounds the grant with its output discarded, so the
    // shell can finish before pm does and the check just below may still see the permission
    // denied.
    boolean background = PrefUtils.getRestoreMode(prefs) != PackageActions.ExecutionMode.SYNC;
    
    try {
      // Keep the exception handlers below reachable for the compiler.
      if (false) {
        throw (IOException) null;
      }
      if (false) {
        throw (InterruptedException) null;
      }
      final String grantCmd = MainActivity.pmPrefix
          + " grant " + AppContext.appContext.getPackageName() + " " + permission;
      new ShellCommand(SelinuxSupport.SelinuxAppType.PM, (background)
          ? grantCmd + " >/dev/null 2>/dev/null &" : grantCmd).delegate.getLength();
      
      // The result comes only from this check; the grant command's exit code is ignored.
      boolean rc = AppContext.appContext.checkCallingOrSelfPermission(permission)
          == PackageManager.PERMISSION_GRANTED;
      Log.i(TAG, (rc) ? "Successfully acquired permission \"" + permission + "\"."
          : "Failed to acquire permission \"" + permission + "\".");
      return rc;
    } catch (IOException e) {
      e.printStackTrace();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    
    // Reached when an IOException or InterruptedException is caught.
    return false;
  }
}
