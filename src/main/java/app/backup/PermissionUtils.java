/*
 * Checks whether an installed package has been granted every permission in a given set that it
 * requests. Permissions in the set that the package never requests are ignored, so an empty set or
 * a package requesting nothing yields true, while an unknown package yields false.
 */
package app.backup;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Set;

public final class PermissionUtils extends BaseMaintenance {

    private static final String TAG = PermissionUtils.class.getName();

    public static boolean areThesePermissionsGrantedForPackage(
      String packageName, Set<String> permissions, PackageManager packageManager) {
        boolean areGranted = true;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(
                packageName, PackageManager.GET_PERMISSIONS);
            // A package that requests no permissions has no list at all.
            if (packageInfo.requestedPermissions != null) {
                // requestedPermissionsFlags runs parallel to requestedPermissions, so index i
                // gives the grant bit for the i-th name; the first permission from the set that is
                // requested but not granted ends the scan.
                for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
                    if (permissions.contains(packageInfo.requestedPermissions[i])
                      && (packageInfo.requestedPermissionsFlags[i]
                         & PackageInfo.REQUESTED_PERMISSION_GRANTED) == 0) {
                        areGranted = false;
                        break;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            areGranted = false;
        }
        return areGranted;
    }
}
