/*
 * Points an Intent at one fixed package by calling Intent.setPackage through reflection, and
 * leaves the Intent implicit when that call fails.
 */
package app.backup;

import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Method;

public final class LicenseIntent {
    private static final String TAG = LicenseIntent.class.getName();
    public static Intent withTargetPackage(Intent intent) {
        // setPackage is not available before Android 1.6
        try {
            // Any Throwable from the lookup or the invoke is swallowed and only logged, so the
            // caller always gets the same Intent object back, targeted or not.
            Method setPackage = Intent.class.getMethod("setPackage", String.class);
            setPackage.invoke(intent, "com.example.TitaniumBackupPro");
        } catch (Throwable t) {
            Log.w(TAG, "Falling back to an implicit Intent for license checking, which may interfere with cracking tools (Android version < 1.6).");
        }
        return intent;
    }
}
