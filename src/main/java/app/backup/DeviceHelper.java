/*
 * Static helpers that check for Wi-Fi hardware support and return the external cache directory of
 * the shared application context.
 */
package app.backup;

import android.content.pm.PackageManager;

import java.io.File;

public final class DeviceHelper extends BaseMaintenance {
    public static boolean deviceHasWiFi(PackageManager pm) {
        return pm.hasSystemFeature("android.hardware.wifi");
    }

    public static File getExternalCacheDir() {
        return AppContext.appContext.getExternalCacheDir();
    }
}
