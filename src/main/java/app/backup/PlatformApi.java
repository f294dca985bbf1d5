/*
 * Static wrappers, each of which forwards to a single platform method or field of StrictMode,
 * Environment, File, package metadata or NetworkInterface and returns its result unchanged.
 */
package app.backup;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.StrictMode;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.NetworkInterface;
import java.net.SocketException;

public final class PlatformApi extends BaseMaintenance {
    public static void disableDeathOnFileUriExposure()
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The method is looked up by reflection and invoked with a null receiver as a static
        // method, and any lookup or invocation failure reaches the caller as one of the declared
        // exceptions.
        StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
    }

    public static boolean Environment_isExternalStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }

    public static long File_getFreeSpace(File dir) {
        // Returns the number of free bytes on the partition that holds dir, or 0 if the path names
        // no partition.
        return dir.getFreeSpace();
    }

    public static String ApplicationInfo_nativeLibraryDir(ApplicationInfo applicationInfo) {
        return applicationInfo.nativeLibraryDir;
    }

    public static long PackageInfo_firstInstallTime(PackageInfo packageInfo) {
        return packageInfo.firstInstallTime;
    }

    public static long PackageInfo_lastUpdateTime(PackageInfo packageInfo) {
        return packageInfo.lastUpdateTime;
    }

    public static boolean NetworkInterface_isLoopback(NetworkInterface self) throws SocketException {
        return self.isLoopback();
    }

    public static boolean NetworkInterface_isUp(NetworkInterface self) throws SocketException {
        return self.isUp();
    }
}
