/*
 * Reports telephony support when the platform feature is declared, or failing that, when the
 * telephony provider's enabled setting can be read.
 */
package app.backup;

import android.content.pm.PackageManager;

public final class TelephonyChecker extends BaseMaintenance {
    public static boolean deviceHasTelephony(PackageManager pm) {
        return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) ||
                AppEntry.canReadEnabledSetting("com.android.providers.telephony", pm);
    }
}
