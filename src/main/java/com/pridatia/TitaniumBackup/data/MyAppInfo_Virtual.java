package com.pridatia.TitaniumBackup.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.ImageView;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;
import com.pridatia.TitaniumBackup.tools.Misc;
import com.pridatia.TitaniumBackup.tools.SystemInfo;

import java.io.File;

/**
 * Represents "virtual" applications.
 * 
 * These are not actually regular applications, but they appear as such in the
 * GUI, and can be backed-up/restored, just like any other real application.
 * 
 * The "virtual" ones can be used to group together various settings that are
 * not bound to a specific app. For example, Wi-Fi access point settings or time
 * zone settings and more. These are not stored in an app-specific directory...
 * They're stored system-wide.
 */
public final class MyAppInfo_Virtual extends MyAppInfo {
    private static final String HEADER = "com.pridatia.virtual.";

    private final Type type;

    // These are used for the WiFi Access Point List.
    // The file location differs between devices, e.g. on some
    // Samsung phones.
    private static final String WIFI_CFG_DIR = "/data/misc/wifi/";
    private static final String WIFI_CFG_DIR_SAMSUNG_I9000 = "/data/wifi/";

    /** Implemented virtual applications (groups). */
    public enum Type {
        WIFI_AP_LIST, COUNTRY_LANG_TZ, APP_WIDGETS, BLUETOOTH_PAIRINGS, ACCOUNTS
    };

    /**
     * @return The package classname that will represent this virtual
     *         application.
     */
    public static String getClassNameForType(Type type) {
        // The name comes from the enum constant's toString, so ACCOUNTS gives
        // "com.pridatia.virtual.ACCOUNTS". Renaming a constant changes this name.
        return HEADER + type.toString();
    }

    /** @return True, iff this one exists on the current ROM. */
    public static boolean existsOnThisROM(Type type) {
        // Only ACCOUNTS depends on the Android release. Every other type is reported as present.
        switch (type) {
            case ACCOUNTS:
                return MyAppInfo.isAtLeastEclair();
        }
        // All others are supported.
        return true;
    }

    public MyAppInfo_Virtual(Type type, Context context) {
        // The name passed here is the same one getClassNameForType returns for this type.
        super(getClassNameForType(type), true, null);
        this.type = type;

        // There is no default branch, so a new Type constant added without a case here leaves
        // appGuiLabel unset by this constructor.
        switch (type) {
            case WIFI_AP_LIST:
                appGuiLabel = context.getString(R.string.wifi_access_points);
                break;
            case COUNTRY_LANG_TZ:
                appGuiLabel = context.getString(R.string.country_language_timezone);
                break;
            case APP_WIDGETS:
                appGuiLabel = context.getString(R.string.app_widgets);
                break;
            case BLUETOOTH_PAIRINGS:
                appGuiLabel = context.getString(R.string.bluetooth_pairings);
                break;
            case ACCOUNTS:
                appGuiLabel = context.getString(R.string.Accounts);
                break;
        }
    }

    /*
     * This is a virtual application. No need to load anything here.
     */
    @Override
    public void loadPackageInfo(PackageManager pm) {
    }

    @Override
    public void loadExtendedAppInfo(PackageManager pm,
            SharedPreferences.Editor appLabelCacheEditor, Context context) {
    }

    @Override
    public boolean appIsVirtual() {
        return true;
    }

    @Override
    public boolean isSystemApp() {
        return true;
    }

    /** Icon for virtual apps. Always the same. */
    @Override
    public void applyAppIcon(ImageView img) {
        img.setImageResource(R.drawable.icon);
    }

    @Override
    public ElementsToBackup getElementsToBackup() {
        // for ACCOUNTS: /data/system/accounts.db
        String elem;
        ElementsToBackup elementsToBackup;
        switch (type) {
            case ACCOUNTS:
                elem = "/data/system/accounts.db";
                elementsToBackup = new ElementsToBackup(new String[] {
                        elem
                });
                break;

            // For WIFI_AP_LIST (wifi configuration).
            case WIFI_AP_LIST:
                // Candidates are probed in this order and the first one found wins. If none is
                // found, wpa_supplicant.conf under WIFI_CFG_DIR is returned without checking that
                // it exists.
                if (Misc.existsForRoot(WIFI_CFG_DIR + "bcm_supp.conf"))
                    elem = WIFI_CFG_DIR + "bcm_supp.conf";
                else if (Misc.existsForRoot(WIFI_CFG_DIR_SAMSUNG_I9000 + "bcm_supp.conf"))
                    elem = WIFI_CFG_DIR_SAMSUNG_I9000 + "bcm_supp.conf";
                else if (Misc.existsForRoot(WIFI_CFG_DIR + "wpa.conf"))
                    elem = WIFI_CFG_DIR + "wpa.conf";
                else
                    elem = WIFI_CFG_DIR + "wpa_supplicant.conf";
                elementsToBackup = new ElementsToBackup(new String[] {
                        elem
                });
                break;

            // All four property files are always listed, whether or not each one exists on the
            // device.
            case COUNTRY_LANG_TZ:
                String country = "/data/property/persist.sys.country";
                String language = "/data/property/persist.sys.language";
                String localevar = "/data/property/persist.sys.localevar";
                String timezone = "/data/property/persist.sys.timezone";
                elementsToBackup = new ElementsToBackup(new String[] {
                        country, language, localevar, timezone
                });
                break;

            case APP_WIDGETS:
                // The Samsung path is used only when the flag is set and the file exists.
                // Otherwise control falls out of the if and the standard /data/system path is
                // used, so a flagged device without the file still gets a backup entry.
                if (MainActivity.HAS_SAMSUNG_DBDATA) {
                    elem = SystemInfo.getSamsungDatabaseDir() + "appwidgets.xml";
                    if (new File(elem).exists()) {
                        elementsToBackup = new ElementsToBackup(new String[] {
                                elem
                        });
                        break;
                    }
                }

                elem = "/data/system/appwidgets.xml";
                elementsToBackup = new ElementsToBackup(new String[] {
                        elem
                });
                break;

            case BLUETOOTH_PAIRINGS:
                // Include entire directory.
                elem = "/data/misc/bluetoothd/";
                elementsToBackup = new ElementsToBackup(new String[] {
                        elem
                });
                break;

            // No current Type constant reaches this branch. It yields an empty element list.
            default:
                elementsToBackup = new ElementsToBackup(new String[0]);
        }

        return elementsToBackup;
    }

    /** Virtual applications don't have a UID. */
    @Override
    public int getUID() {
        // This is a fixed value, the same for every virtual type.
        return 0;
    }
}
