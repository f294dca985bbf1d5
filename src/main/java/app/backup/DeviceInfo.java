package app.backup;

import android.os.Build;

/** The parts of a licence file (see LicenseLoader.parseLicense), and the platform level. */
public final class DeviceInfo {
    public static final int sdkVersion = Build.VERSION.SDK_INT;
    public String carrier, model, locale, serial, imei;
}
