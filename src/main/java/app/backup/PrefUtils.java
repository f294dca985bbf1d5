/*
 * Backs the settings screen and also serves as the typed reader for stored preferences.
 * loadDefaultValues parses the preferences XML resource into the static defaultValues map and
 * screenKeys set. onCreate inflates that same resource and iterates both collections, so
 * loadDefaultValues must have run first. onCreate then caches groups and detachable preferences,
 * decorates titles, attaches one shared PreferenceChangeHandler to each defaulted key, and adds or
 * removes dependent preferences according to stored values; the static helpers that take the
 * activity re-run those visibility rules later. finish returns result code 5 or 4 depending on
 * settingsChanged, switches encryption off when no key pair is stored, and then calls
 * SettingsBackupHelper.
 */
package app.backup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

public class PrefUtils extends PreferenceActivity {
    private static final String TAG = PrefUtils.class.getName();
    /**
     * Set at the start of onCreate and cleared in onDestroy only while it still points at the
     * activity being destroyed, so destroying an older instance does not clear a newer one.
     */
    public static PrefUtils instance = null;
    /**
     * Maps each value preference key to its android:defaultValue string, or to null when the XML
     * gives none. It is rebuilt by every loadDefaultValues call and must be filled before onCreate
     * runs.
     */
    public static HashMap defaultValues = null;
    private static String pendingPreferenceKey = null;
    /**
     * Keys of every PreferenceScreen tag in the preferences XML; onCreate prefixes an arrow to
     * each of their titles.
     */
    private static HashSet screenKeys = null;
    /**
     * Groups and preferences are cached once in onCreate because a preference removed from its
     * group can no longer be reached through findPreference, yet it must still be available to add
     * back when a setting changes.
     */
    private PreferenceGroup backupSettingsGroup;
    private Preference backupAppExternalDataMaxSizePref;
    private Preference backupAppExternalDataLabelPref;
    private PreferenceGroup restorationGroup;
    private PreferenceGroup moreTroubleshootingGroup;
    private PreferenceGroup guiCustomizationGroup;
    private Preference ticloudPreferences;
    Preference dropboxPreferences;
    Preference boxPreferences;
    Preference gdrivePreferences;
    Preference cryptographyPreferences;
    PreferenceGroup cloudSyncGroup;
    PreferenceGroup cryptographyGroup;
    private PreferenceGroup filtersGroup;
    private Preference syncOnPowerTypesPref;
    private Preference connectivityPreference;
    private Preference suggestAppNamesPref;
    private Preference suggestPackageNamesPref;
    /**
     * Set to true by markSettingsChanged and read by finish to choose result code 5 over 4.
     */
    boolean settingsChanged = false;
    /**
     * Consumed once by onActivityResult for request code 1 and cleared before it is invoked.
     */
    DocumentPickCallback pendingResultHandler;

    /**
     * Boolean readers fall back to false when the key has never been stored, and string readers
     * fall back to null unless another default is given.
     */
    public static boolean getNotifBatchSound(final SharedPreferences sp) {
        return sp.getBoolean("notifBatchSound", false);
    }

    public static boolean getNotifBatchVibrate(final SharedPreferences sp) {
        return sp.getBoolean("notifBatchVibrate", false);
    }

    public static boolean getExcludeGooglePlayMusic(final SharedPreferences sp) {
        return sp.getBoolean("excludeSpecificData_googlePlayMusic", false);
    }

    public static boolean getApplyCurrentDataProfileOnRestore(final SharedPreferences sp) {
        return sp.getBoolean("applyCurrentDataProfileOnRestore", false);
    }

    public static String getLanguageOverride(final SharedPreferences sp) {
        return sp.getString("languageOverride", null);
    }

    public static String getCustomerName(final SharedPreferences sp) {
        return sp.getString("customerName", null);
    }

    public static boolean getExcludeGooglePlayMagazines(final SharedPreferences sp) {
        return sp.getBoolean("excludeSpecificData_googlePlayMagazines", false);
    }

    public static boolean getExcludeMediaStorage(final SharedPreferences sp) {
        return sp.getBoolean("excludeSpecificData_mediaStorage", false);
    }

    public static String getGdriveBackupLocation(final SharedPreferences sp) {
        return sp.getString("gdriveBackupLocation", null);
    }

    public static boolean getBackupMarketEntry(final SharedPreferences sp) {
        return sp.getBoolean("backupMarketEntry", false);
    }

    public static ArchiveCache.Compression getPreferredCodec(final SharedPreferences sp) {
        // There is no fallback: if the key is absent, valueOf(null) throws NullPointerException,
        // and a stored string that names no constant throws IllegalArgumentException. The same
        // holds for every enum reader below that passes null as the default.
        return ArchiveCache.Compression.valueOf(sp.getString("preferredCodec", null));
    }

    public static AppEntry.SortOrder getAppListSorting(final SharedPreferences sp) {
        // Unlike the other enum readers, this one falls back to BY_APP_NAME when nothing is
        // stored.
        return AppEntry.SortOrder.valueOf(sp.getString("appListSorting", AppEntry.SortOrder.BY_APP_NAME.toString()));
    }

    public static PackageActions.ExecutionMode getRestoreMode(final SharedPreferences sp) {
        return PackageActions.ExecutionMode.valueOf(sp.getString("restoreMode", null));
    }

    public static boolean getAutoSaveAndRestoreSettings(final SharedPreferences sp) {
        return sp.getBoolean("autoSaveAndRestoreSettings", false);
    }

    public static boolean getExcludeGoogleMaps(final SharedPreferences sp) {
        return sp.getBoolean("excludeSpecificData_googleMaps", false);
    }

    public static boolean getExcludeGooglePhotos(final SharedPreferences sp) {
        return sp.getBoolean("excludeSpecificData_googlePhotos", false);
    }

    public static String getCustomerEmail(final SharedPreferences sp) {
        return sp.getString("customerEmail", null);
    }

    public static int getTicloudMaxBackupsPerApp(final SharedPreferences sp) {
        // Integer limits are stored as strings because list preferences persist strings. A missing
        // key makes parseInt(null) throw NumberFormatException.
        final String v = sp.getString("ticloudMaxBackupsPerApp", null);
        final int r = Integer.parseInt(v);
        // Zero is allowed here because onCreate inserts a "0" entry at the head of each cloud
        // limit list. The assert is checked only when assertions are enabled.
        assert r >= 0;
        return r;
    }

    public static boolean getRemoveMarketEntryOnUninstall(final SharedPreferences sp) {
        return sp.getBoolean("removeMarketEntryOnUninstall", false);
    }

    public static boolean getMigrateSystemDataOnRestore(final SharedPreferences sp) {
        return sp.getBoolean("migrateSystemDataOnRestore", false);
    }

    public static int getMaxBackupsPerApp(final SharedPreferences sp) {
        final String v = sp.getString("maxBackupsPerApp", null);
        final int r = Integer.parseInt(v);
        // Unlike the cloud limits, the local limit must be positive, since onCreate adds no "0"
        // entry to this list.
        assert r > 0;
        return r;
    }

    public static String buildSelinuxStatusKey(final String filename) {
        // Builds a per-file key by plain concatenation, for example "a.txt" gives
        // "SELinuxFileStatus.a.txt".
        return "SELinuxFileStatus." + filename;
    }

    /**
     * Reads the preferences XML and collects the default value of every value preference,
     * as well as the keys of all preference screens.
     */
    public static void loadDefaultValues(final Context context) {
        // Both collections are replaced rather than cleared, so a repeated call discards earlier
        // results.
        defaultValues = new HashMap();
        PrefUtils.screenKeys = new HashSet();
        // This is the same resource ID that onCreate passes to addPreferencesFromResource, so
        // every key collected here exists in the inflated hierarchy.
        final XmlResourceParser defaults = context.getResources().getXml(2130968580);
        final String backupConstantsName = BackupConstants.class.getName();
        final String backupHostName = BackupHost.class.getName();
        final String backupFolderPreferenceName = BackupFolderPreference.class.getName();
        final String accountListPreferenceName = AccountListPreference.class.getName();
        try {
            // Pulls parser events until END_DOCUMENT (event type 1). Only START_TAG events (type
            // 2) are inspected, and end tags and text are skipped.
            while (true) {
                defaults.next();
                final int eventType = defaults.getEventType();
                if (eventType == 2) {
                    final String tagName = defaults.getName();
                    // Value-bearing preferences are the three built-in types plus four custom
                    // classes. The custom classes appear in the XML under their fully qualified
                    // class names, so they are matched by Class.getName().
                    if (tagName.equals("CheckBoxPreference") || tagName.equals("ListPreference") || tagName.equals("EditTextPreference") || tagName.equals(backupConstantsName) || tagName.equals(backupHostName) || tagName.equals(backupFolderPreferenceName) || tagName.equals(accountListPreferenceName)) {
                        final String name = defaults.getAttributeValue("http://schemas.android.com/apk/res/android", "key");
                        // A missing defaultValue attribute is stored as null.
                        // markCurrentValueTitle then treats an unset stored value as the default.
                        final String value = defaults.getAttributeValue("http://schemas.android.com/apk/res/android", "defaultValue");
                        if (name != null) {
                            PrefUtils.defaultValues.put(name, value);
                        } else {
                            // A value preference without a key fails at once, because every later
                            // lookup in onCreate is by key.
                            throw new RuntimeException();
                        }
                    } else if (tagName.equals("PreferenceScreen")) {
                        final String key = defaults.getAttributeValue("http://schemas.android.com/apk/res/android", "key");
                        if (key != null) {
                            PrefUtils.screenKeys.add(key);
                        } else {
                            throw new RuntimeException();
                        }
                    } else if (!tagName.equals("PreferenceCategory")) {
                        throw new RuntimeException("Preferences tag type is not handled: " + tagName);
                    }
                } else if (eventType == 1) {
                    // The parser is closed when END_DOCUMENT is reached, and the loop ends there.
                    defaults.close();
                    break;
                }
            }
        } catch (XmlPullParserException e) {
            // Checked parse and I/O errors are rethrown unchecked, so callers need no throws
            // clause.
            throw new RuntimeException(e);
        } catch (IOException e2) {
            throw new RuntimeException(e2);
        }
    }

    public static int getBoxMaxBackupsPerApp(final SharedPreferences sp) {
        final String v = sp.getString("boxMaxBackupsPerApp", null);
        final int r = Integer.parseInt(v);
        assert r >= 0;
        return r;
    }

    public static String getBackupLocation(final SharedPreferences sp) {
        return sp.getString("backupLocation", null);
    }

    public static String getTicloudBackupLabels(final SharedPreferences sp) {
        // Label readers for cloud targets fall back to "all" when nothing is stored.
        return sp.getString("ticloudBackupLabels", "all");
    }

    public static String getBackupAppExternalDataLabel(final SharedPreferences sp) {
        return sp.getString("backupAppExternalDataLabel", null);
    }

    public static String getDropboxBackupLabels(final SharedPreferences sp) {
        return sp.getString("dropboxBackupLabels", "all");
    }

    public static String getBoxBackupLabels(final SharedPreferences sp) {
        return sp.getString("boxBackupLabels", "all");
    }

    public static int getGdriveMaxBackupsPerApp(final SharedPreferences sp) {
        final String v = sp.getString("gdriveMaxBackupsPerApp", null);
        final int r = Integer.parseInt(v);
        assert r >= 0;
        return r;
    }

    public static boolean getRestoreAppExternalData(final SharedPreferences sp) {
        return sp.getBoolean("restoreAppExternalData", false);
    }

    public static boolean getBackupUseProcessControl(final SharedPreferences sp) {
        return sp.getBoolean("backupUseProcessControl", false);
    }

    public static boolean getUseBinarySizeUnits(final SharedPreferences sp) {
        return sp.getBoolean("useBinarySizeUnits", false);
    }

    public static boolean getBackupSystemApps(final SharedPreferences sp) {
        return sp.getBoolean("backupSystemApps", false);
    }

    public static boolean getForceUseSystemSQLite(final SharedPreferences sp) {
        return sp.getBoolean("forceUseSystemSQLite", false);
    }

    public static boolean getGdriveUsePermanentDelete(final SharedPreferences sp) {
        return sp.getBoolean("gdriveUsePermanentDelete", false);
    }

    public static PackageActions.InstallerSource getMarkAsInstalledFrom(final SharedPreferences sp) {
        return PackageActions.InstallerSource.valueOf(sp.getString("markAsInstalledFrom", null));
    }

    public static AppActionDialog.DiffPolicy getConfirmManualAppUninstall(final SharedPreferences sp) {
        return AppActionDialog.DiffPolicy.valueOf(sp.getString("confirmManualAppUninstall", null));
    }

    public static boolean getShowAppListOnStartup(final SharedPreferences sp) {
        return sp.getBoolean("showAppListOnStartup", false);
    }

    public static boolean getGdriveEnabled(final SharedPreferences sp) {
        return sp.getBoolean("gdriveEnabled", false);
    }

    public static String getTicloudBackupLocation(final SharedPreferences sp) {
        return sp.getString("ticloudBackupLocation", null);
    }

    public static AppActionDialog.BackupProtectionPolicy getConfirmManualBackupDelete(final SharedPreferences sp) {
        return AppActionDialog.BackupProtectionPolicy.valueOf(sp.getString("confirmManualBackupDelete", null));
    }

    public static boolean getPutSystemAppNativeLibsInRom(final SharedPreferences sp) {
        // Returns true on ICS or later whatever the stored value. onCreate removes this preference
        // on those versions, so the user cannot see a setting that has no effect.
        return AppEntry.isIcsOrLater() || sp.getBoolean("putSystemAppNativeLibsInRom", false);
    }

    public static AppActionDialog.RunPolicy getConfirmManualDataWipe(final SharedPreferences sp) {
        return AppActionDialog.RunPolicy.valueOf(sp.getString("confirmManualDataWipe", null));
    }

    public static NotificationHelper.Background getToastNotifTheme(final SharedPreferences sp) {
        return NotificationHelper.Background.valueOf(sp.getString("toastNotifTheme", null));
    }

    public static boolean getWarnIfSuPermissionsWrong(final SharedPreferences sp) {
        return sp.getBoolean("warnIfSuPermissionsWrong", false);
    }

    public static boolean getBackupAppCache(final SharedPreferences sp) {
        return sp.getBoolean("backupAppCache", false);
    }

    public static String getAccountForAndroidMarket(final SharedPreferences sp) {
        return sp.getString("accountForAndroidMarket", null);
    }

    public static boolean getAlwaysAssociateWithChosenAccount(final SharedPreferences sp) {
        return sp.getBoolean("alwaysAssociateWithChosenAccount", false);
    }

    public static AppActionDialog.SkipPolicy getConfirmLabelDeletion(final SharedPreferences sp) {
        return AppActionDialog.SkipPolicy.valueOf(sp.getString("confirmLabelDeletion", null));
    }

    public static boolean getBackupFollowSymlinks(final SharedPreferences sp) {
        // This is true whenever StorageUtils.isDataDirLinked() holds, even if the user setting is
        // off.
        return sp.getBoolean("backupFollowSymlinks", false) || StorageUtils.isDataDirLinked();
    }

    public static MarketUpdates.AutoUpdateMode getMarketDefaultAutoUpdateMode(final SharedPreferences sp) {
        return MarketUpdates.AutoUpdateMode.valueOf(sp.getString("marketDefaultAutoUpdateMode", null));
    }

    public static String getGdriveBackupLabels(final SharedPreferences sp) {
        return sp.getString("gdriveBackupLabels", "all");
    }

    public static boolean getEnableGingerbreadZipBugFix(final SharedPreferences sp) {
        return sp.getBoolean("enableGingerbreadZipBugFix", false);
    }

    public static boolean getUseExactMarketCheckinData(final SharedPreferences sp) {
        return sp.getBoolean("useExactMarketCheckinData", false);
    }

    public static String getCsvFieldDelimiter(final SharedPreferences sp) {
        return sp.getString("csvFieldDelimiter", null);
    }

    public static String getCsvTextDelimiter(final SharedPreferences sp) {
        return sp.getString("csvTextDelimiter", null);
    }

    public static boolean getAddBasicPermissionsOnDataRestore(final SharedPreferences sp) {
        return sp.getBoolean("addBasicPermissionsOnDataRestore", false);
    }

    public static boolean getWarnIfNoUsbDebug(final SharedPreferences sp) {
        return sp.getBoolean("warnIfNoUsbDebug", false);
    }

    public static boolean getSuggestAppNames(final SharedPreferences sp) {
        // As with getSearchBy, a missing searchBy value throws before the switch is reached.
        final FilterDialog.SearchMode searchMode = FilterDialog.SearchMode.valueOf(sp.getString("searchBy", null));
        // The stored flag counts only when the search mode includes app names. For example,
        // searchBy "PACKAGE_NAME" gives false even if suggestAppNames is stored as true. This
        // matches updateSearchByUi, which hides the preference in that mode.
        switch (searchMode) {
            case APP_AND_PACKAGE_NAME:
            case APP_NAME:
                return sp.getBoolean("suggestAppNames", false);
            case PACKAGE_NAME:
                return false;
            default:
                // Reached only for a SearchMode constant not listed above, so a new mode fails
                // here until it is handled.
                throw new RuntimeException();
        }
    }

    public static boolean getBackupsCryptoEnabled(final SharedPreferences sp) {
        return sp.getBoolean("backupsCryptoEnabled", false);
    }

    public static NotificationHelper.IconTheme getNotifIconTheme(final SharedPreferences sp) {
        return NotificationHelper.IconTheme.valueOf(sp.getString("notifIconTheme", null));
    }

    public static boolean getCsvAlwaysUseTextDelimiter(final SharedPreferences sp) {
        return sp.getBoolean("csvAlwaysUseTextDelimiter", false);
    }

    public static boolean getSuggestPackageNames(final SharedPreferences sp) {
        final FilterDialog.SearchMode searchMode = FilterDialog.SearchMode.valueOf(sp.getString("searchBy", null));
        // This mirrors getSuggestAppNames: only modes that search package names read the stored
        // flag, and APP_NAME always yields false.
        switch (searchMode) {
            case APP_AND_PACKAGE_NAME:
            case PACKAGE_NAME:
                return sp.getBoolean("suggestPackageNames", false);
            case APP_NAME:
                return false;
            default:
                throw new RuntimeException();
        }
    }

    public static FilterDialog.SearchMode getSearchBy(final SharedPreferences sp) {
        return FilterDialog.SearchMode.valueOf(sp.getString("searchBy", null));
    }

    public static String getBackupsCryptoKeyPair(final SharedPreferences sp) {
        return sp.getString("backupsCryptoKeyPair", null);
    }

    public static String getUninstallNandLockedSystemAppsInLabel(final SharedPreferences sp) {
        return sp.getString("uninstallNandLockedSystemAppsInLabel", null);
    }

    public static boolean getIntegrateDalvikOnSystemAppInstall(final SharedPreferences sp) {
        return sp.getBoolean("integrateDalvikOnSystemAppInstall", false);
    }

    public static PackageActions.RestoreLocation getRestoreAppsTo(final SharedPreferences sp) {
        return PackageActions.RestoreLocation.valueOf(sp.getString("restoreAppsTo", null));
    }

    public static int getBackupsCryptoSessionKeySize(final SharedPreferences sp) {
        // No range check is applied here; a missing or non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(sp.getString("backupsCryptoSessionKeySize", null));
    }

    public static boolean getShowChangeLogOnStartup(final SharedPreferences sp) {
        return sp.getBoolean("showChangeLogOnStartup", false);
    }

    public static boolean getForceUseSystemBusyBox(final SharedPreferences sp) {
        return sp.getBoolean("forceUseSystemBusyBox", false);
    }

    public static boolean getUseIcsFriendlyFreeze(final SharedPreferences sp) {
        return sp.getBoolean("useIcsFriendlyFreeze", false);
    }

    public static String getDropboxBackupLocation(final SharedPreferences sp) {
        return sp.getString("dropboxBackupLocation", null);
    }

    public static int getWifiConnectTimeout(final SharedPreferences sp) {
        final String v = sp.getString("wifiConnectTimeout", null);
        final int r = Integer.parseInt(v);
        assert r >= 0;
        return r;
    }

    public static int getPassphraseMemoryMinutes(final SharedPreferences sp) {
        // Parsed without an assert, so any integer, including a negative one, is returned as
        // stored.
        return Integer.parseInt(sp.getString("passphraseMemoryMinutes", null));
    }

    public static boolean getBackupAssumeApkIdenticalIfSameVersion(final SharedPreferences sp) {
        return sp.getBoolean("backupAssumeApkIdenticalIfSameVersion", false);
    }

    public static boolean getHideKeyboardInFiltersScreen(final SharedPreferences sp) {
        return sp.getBoolean("hideKeyboardInFiltersScreen", false);
    }

    public static boolean getExcludeGooglePlayBooks(final SharedPreferences sp) {
        return sp.getBoolean("excludeSpecificData_googlePlayBooks", false);
    }

    public static boolean getRemoveMarketEntryOnFreeze(final SharedPreferences sp) {
        return sp.getBoolean("removeMarketEntryOnFreeze", false);
    }

    public static int getMinBackupAgeForRefresh(final SharedPreferences sp) {
        final String v = sp.getString("minBackupAgeForRefresh", null);
        final int r = Integer.parseInt(v);
        assert r >= 0;
        return r;
    }

    public static boolean getUninstallStickyApps(final SharedPreferences sp) {
        return sp.getBoolean("uninstallStickyApps", false);
    }

    public static boolean getTicloudEnabled(final SharedPreferences sp) {
        return sp.getBoolean("ticloudEnabled", false);
    }

    public static boolean getBackupNormalApps(final SharedPreferences sp) {
        return sp.getBoolean("backupNormalApps", false);
    }

    public static boolean getBackupPrivateApps(final SharedPreferences sp) {
        return sp.getBoolean("backupPrivateApps", false);
    }

    public static BackupOps.ExternalDataMode getBackupAppExternalData(final SharedPreferences sp) {
        return BackupOps.ExternalDataMode.valueOf(sp.getString("backupAppExternalData", null));
    }

    public static boolean getDropboxEnabled(final SharedPreferences sp) {
        return sp.getBoolean("dropboxEnabled", false);
    }

    public static int getDropboxMaxBackupsPerApp(final SharedPreferences sp) {
        final String v = sp.getString("dropboxMaxBackupsPerApp", null);
        final int r = Integer.parseInt(v);
        assert r >= 0;
        return r;
    }

    public static boolean getMediaScannerNoDelete(final SharedPreferences sp) {
        return sp.getBoolean("mediaScannerNoDelete", false);
    }

    public static int getBackupAppExternalDataMaxSize(final SharedPreferences sp) {
        // Unlike the other integer readers there is no sign assert; the value is returned exactly
        // as parsed.
        final String v = sp.getString("backupAppExternalDataMaxSize", null);
        final int r = Integer.parseInt(v);
        return r;
    }

    public static boolean getWarnIfSuBinaryNotRecommended(final SharedPreferences sp) {
        return sp.getBoolean("warnIfSuBinaryNotRecommended", false);
    }

    public static boolean getBoxEnabled(final SharedPreferences sp) {
        return sp.getBoolean("boxEnabled", false);
    }

    public static boolean getWarnIfSuSettingsNotRecommended(final SharedPreferences sp) {
        return sp.getBoolean("warnIfSuSettingsNotRecommended", false);
    }

    public static String getBoxBackupLocation(final SharedPreferences sp) {
        return sp.getString("boxBackupLocation", null);
    }

    public static boolean getNotifBatchLights(final SharedPreferences sp) {
        return sp.getBoolean("notifBatchLights", false);
    }

    @Override
    public void finish() {
        // The caller receives 5 when any change was recorded and 4 otherwise. The result must be
        // set before super.finish for it to be delivered.
        if (this.settingsChanged) {
            this.setResult(5);
        } else {
            this.setResult(4);
        }
        super.finish();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Encryption turned on with no stored key pair is an inconsistent state, so it is switched
        // off. The stored flag and MainActivity's cached state are both updated, and a toast tells
        // the user.
        if (sp.getBoolean("backupsCryptoEnabled", false) && sp.getString("backupsCryptoKeyPair", null) == null) {
            sp.edit().putBoolean("backupsCryptoEnabled", false).commit();
            MainActivity.updateCryptoState(false);
            ToastHelper.showToast(ToastHelper.appContext.getString(2131165690), 1);
        }
        // Runs after the crypto correction, so it works from the corrected flag.
        SettingsBackupHelper.backupOrDelete(this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // Only request code 1 is handled; any other code, and the fall-through into the empty
            // default, leaves state unchanged.
            case 1: {
                final DocumentPickCallback callback = this.pendingResultHandler;
                // The handler is cleared before it runs, so a request started from inside the
                // callback can store its own handler without that handler being wiped afterwards.
                this.pendingResultHandler = null;
                // -1 is Activity.RESULT_OK. A cancelled pick or a missing Intent still calls the
                // callback, but with null, so the callback always hears back exactly once.
                if (data != null && resultCode == -1) {
                    callback.onResult(data.getData());
                } else {
                    callback.onResult(null);
                }
            }
            default: {}
        }
    }

    @Override
    public void onCreate(final Bundle savedState) {
        // Published before super.onCreate, so the static reference exists while the hierarchy is
        // being built.
        PrefUtils.instance = this;
        super.onCreate(savedState);
        this.addPreferencesFromResource(2130968580);
        // Throws NullPointerException if loadDefaultValues has not run.
        final Iterator i$ = PrefUtils.defaultValues.keySet().iterator();
        while (i$.hasNext()) {
            final String key = (String) i$.next();
            final Preference pref = this.findPreference(key);
            // getAll() returns the raw stored object (a Boolean or a String), or null when unset.
            // For example, a checkbox with default "false" and stored Boolean false compares
            // "false" to "false" and gets a hollow star.
            this.markCurrentValueTitle(key, pref, pref.getSharedPreferences().getAll().get(key));
        }
        final Iterator i$2 = PrefUtils.screenKeys.iterator();
        while (i$2.hasNext()) {
            final String key = (String) i$2.next();
            final Preference pref = this.findPreference(key);
            // The arrow and thin space mark entries that open a sub-screen rather than hold a
            // value.
            pref.setTitle("→\u2009" + pref.getTitle());
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Each required group is checked, and a missing key throws at once instead of failing
        // later on a null group.
        final PreferenceGroup psGeneral = (PreferenceGroup) this.findPreference("backup_settings");
        if (psGeneral == null) {
            throw new RuntimeException();
        }
        this.backupSettingsGroup = psGeneral;
        final PreferenceGroup ps = (PreferenceGroup) this.findPreference("restoration_preferences");
        if (ps == null) {
            throw new RuntimeException();
        }
        this.restorationGroup = ps;
        final PreferenceGroup ps2 = (PreferenceGroup) this.findPreference("more_troubleshooting_preferences");
        if (ps2 == null) {
            throw new RuntimeException();
        }
        this.moreTroubleshootingGroup = ps2;
        final PreferenceGroup ps3 = (PreferenceGroup) this.findPreference("gui_customization");
        if (ps3 == null) {
            throw new RuntimeException();
        }
        this.guiCustomizationGroup = ps3;
        final PreferenceGroup ps4 = (PreferenceGroup) this.findPreference("cloud_sync_settings");
        if (ps4 == null) {
            throw new RuntimeException();
        }
        this.cloudSyncGroup = ps4;
        final PreferenceGroup ps5 = (PreferenceGroup) this.findPreference("cryptography_settings");
        if (ps5 == null) {
            throw new RuntimeException();
        }
        this.cryptographyGroup = ps5;
        final PreferenceGroup ps6 = (PreferenceGroup) this.findPreference("filters_screen");
        if (ps6 == null) {
            throw new RuntimeException();
        }
        this.filtersGroup = ps6;
        // Detachable preferences are captured here, before any removal below, because
        // findPreference cannot locate them once they are detached.
        this.backupAppExternalDataMaxSizePref = this.findPreference("backupAppExternalDataMaxSize");
        this.backupAppExternalDataLabelPref = this.findPreference("backupAppExternalDataLabel");
        this.ticloudPreferences = this.findPreference("ticloud_preferences");
        this.dropboxPreferences = this.findPreference("dropbox_preferences");
        this.boxPreferences = this.findPreference("box_preferences");
        this.gdrivePreferences = this.findPreference("gdrive_preferences");
        this.cryptographyPreferences = this.findPreference("cryptography_preferences");
        this.suggestAppNamesPref = this.findPreference("suggestAppNames");
        this.suggestPackageNamesPref = this.findPreference("suggestPackageNames");
        this.connectivityPreference = this.findPreference("connectivity_preferences");
        this.syncOnPowerTypesPref = this.findPreference("syncOnPowerTypes");
        // A single handler instance serves every value preference and is given the activity and
        // the default SharedPreferences.
        final PreferenceChangeHandler pch = new PreferenceChangeHandler(this, prefs);
        for (final String key2 : (Set<String>) PrefUtils.defaultValues.keySet()) {
            this.findPreference(key2).setOnPreferenceChangeListener(pch);
        }
        final String[] requiresRootAccess = { "restoreMode", "migrateSystemDataOnRestore", "backupsCryptoEnabled", "markAsInstalledFrom", "uninstallNandLockedSystemAppsInLabel", "integrateDalvikOnSystemAppInstall" };
        final String[] array = requiresRootAccess;
        // These six preferences are enabled only when LicenseChecker.isInitialized() returns true.
        for (int length = array.length, j = 0; j < length; ++j) {
            final String key3 = array[j];
            final Preference pref2 = this.findPreference(key3);
            pref2.setEnabled(LicenseChecker.isInitialized());
        }
        if (!LicenseChecker.isInitialized()) {
            // When LicenseChecker is not initialized, each of these eleven keys gets a string
            // resource prefixed to its summary. A null summary becomes just the prefix followed by
            // a space.
            final String[] premiumSettings = { "maxBackupsPerApp", "dropboxEnabled", "boxEnabled", "gdriveEnabled", "restoreMode", "migrateSystemDataOnRestore", "backupsCryptoEnabled", "markAsInstalledFrom", "uninstallNandLockedSystemAppsInLabel", "backupUseProcessControl", "integrateDalvikOnSystemAppInstall" };
            final String[] array2 = premiumSettings;
            for (int length2 = array2.length, k = 0; k < length2; ++k) {
                final String key4 = array2[k];
                final Preference pref3 = this.findPreference(key4);
                pref3.setSummary(this.getString(2131165868) + " " + ((pref3.getSummary() != null) ? pref3.getSummary() : ""));
            }
        }
        final Preference followSymlinks = this.findPreference("backupFollowSymlinks");
        followSymlinks.setSummary(followSymlinks.getSummary() + " " + this.getString(2131166185));
        final Preference integrateDalvik = this.findPreference("integrateDalvikOnSystemAppInstall");
        // Three bullet lines, each starting with a newline and a bullet, are built and passed as
        // the single format argument of the summary string.
        final StringBuffer detailsBuf = new StringBuffer();
        detailsBuf.append("\n• ").append(this.getString(2131165837));
        detailsBuf.append("\n• ").append(this.getString(2131165694));
        detailsBuf.append("\n• ").append(this.getString(2131166268));
        integrateDalvik.setSummary(this.getString(2131166267, detailsBuf));
        // restoreAppsTo stays only when the movable-storage API is available or the system is
        // Marshmallow or later.
        if (!AppEntry.isMovableStorageApi() && !AppEntry.isMarshmallowOrLater()) {
            this.restorationGroup.removePreference(this.findPreference("restoreAppsTo"));
        }
        // Exactly one of the two preferences is removed, depending on whether the system is ICS or
        // later. This is consistent with getPutSystemAppNativeLibsInRom.
        if (!AppEntry.isIcsOrLater()) {
            this.moreTroubleshootingGroup.removePreference(this.findPreference("useIcsFriendlyFreeze"));
        } else {
            this.moreTroubleshootingGroup.removePreference(this.findPreference("putSystemAppNativeLibsInRom"));
        }
        if (AppEntry.isApiAtLeast(11)) {
            this.guiCustomizationGroup.removePreference(this.findPreference("notifIconTheme"));
        }
        final String projectUrl = "⇒http://crowdin.net/project/titanium-backup";
        // The summary is formatted with two arguments, a short name and a project address string.
        this.findPreference("languageOverride").setSummary(this.getString(2131165743, new Object[] { "TB", projectUrl }));
        if (!MainActivity.isCustomerInfoEnabled()) {
            this.guiCustomizationGroup.removePreference(this.findPreference("customerName"));
            this.guiCustomizationGroup.removePreference(this.findPreference("customerEmail"));
        }
        // Each cloud limit list gets an extra first entry with value "0" and a label from a string
        // resource. For example, values ["1","2","5"] become ["0","1","2","5"]. This is why the
        // matching getters accept zero.
        final String[] backupLimits = { "ticloudMaxBackupsPerApp", "dropboxMaxBackupsPerApp", "boxMaxBackupsPerApp", "gdriveMaxBackupsPerApp" };
        final String[] array3 = backupLimits;
        for (int length3 = array3.length, l = 0; l < length3; ++l) {
            final String key5 = array3[l];
            final ListPreference pref4 = (ListPreference) this.findPreference(key5);
            final String disabledText = this.getString(2131165754);
            // The arrays are copied into ArrayLists because the list from Arrays.asList is
            // fixed-size, and add(0, ...) on it would throw UnsupportedOperationException.
            final ArrayList entryValues = new ArrayList(Arrays.asList(pref4.getEntryValues()));
            final ArrayList entries = new ArrayList(Arrays.asList(pref4.getEntries()));
            entryValues.add(0, "0");
            entries.add(0, disabledText);
            pref4.setEntryValues((CharSequence[]) entryValues.toArray(new CharSequence[entryValues.size()]));
            pref4.setEntries((CharSequence[]) entries.toArray(new CharSequence[entries.size()]));
        }
        // The ticloudEnabled checkbox itself is always removed from view, yet its stored value
        // still decides below whether ticloudPreferences and the connectivity entries are shown.
        this.cloudSyncGroup.removePreference(this.findPreference("ticloudEnabled"));
        final Preference unpreference2 = this.findPreference("uninstallNandLockedSystemAppsInLabel");
        // Because of the short-circuit, the label list is filled only while the preference is
        // enabled. When no labels exist, a click listener is attached instead of leaving an empty
        // list.
        if (unpreference2.isEnabled() && !this.populateNandLockedLabelList()) {
            unpreference2.setOnPreferenceClickListener(new InfoPreferenceClickListener(this));
        }
        final ListPreference account = (ListPreference) this.findPreference("accountForAndroidMarket");
        final String[] accountNames = AccountListPreference.getAccountNames(this);
        // Account names serve as both labels and stored values. setValue then reselects the stored
        // account so the list shows the current choice.
        account.setEntries(accountNames);
        account.setEntryValues(accountNames);
        account.setValue(PreferenceManager.getDefaultSharedPreferences(this).getString("accountForAndroidMarket", null));
        this.populateExternalDataLabels();
        final CharSequence[] langOverride = this.getResources().getTextArray(2131034124);
        // The first language entry is replaced with text built from the application's default
        // locale.
        langOverride[0] = this.getString(2131166357, new Object[] { ((AppContext) this.getApplication()).defaultLocale.toString() });
        final ListPreference langPref = (ListPreference) this.findPreference("languageOverride");
        langPref.setEntries(langOverride);
        // The stored values set the initial visibility of the dependent preferences. Later changes
        // go through the static helpers, which apply the same rules.
        this.updateExternalDataSettings(BackupOps.ExternalDataMode.valueOf(prefs.getString("backupAppExternalData", null)));
        if (prefs.getBoolean("ticloudEnabled", false)) {
            this.cloudSyncGroup.addPreference(this.ticloudPreferences);
        } else {
            this.cloudSyncGroup.removePreference(this.ticloudPreferences);
        }
        if (prefs.getBoolean("dropboxEnabled", false)) {
            this.cloudSyncGroup.addPreference(this.dropboxPreferences);
        } else {
            this.cloudSyncGroup.removePreference(this.dropboxPreferences);
        }
        if (prefs.getBoolean("boxEnabled", false)) {
            this.cloudSyncGroup.addPreference(this.boxPreferences);
        } else {
            this.cloudSyncGroup.removePreference(this.boxPreferences);
        }
        if (prefs.getBoolean("gdriveEnabled", false)) {
            this.cloudSyncGroup.addPreference(this.gdrivePreferences);
        } else {
            this.cloudSyncGroup.removePreference(this.gdrivePreferences);
        }
        // Autoboxed flags are passed explicitly, so updateConnectivityPreferences does not read
        // them again from prefs.
        this.updateConnectivityPreferences(prefs.getBoolean("ticloudEnabled", false), prefs.getBoolean("dropboxEnabled", false), prefs.getBoolean("boxEnabled", false), prefs.getBoolean("gdriveEnabled", false), prefs);
        if (prefs.getBoolean("backupsCryptoEnabled", false)) {
            this.cryptographyGroup.addPreference(this.cryptographyPreferences);
        } else {
            this.cryptographyGroup.removePreference(this.cryptographyPreferences);
        }
        this.updateSearchByUi(FilterDialog.SearchMode.valueOf(prefs.getString("searchBy", null)));
        final String screenName = this.getIntent().getStringExtra("com.example.intent.extra.SCREEN_NAME");
        // The extra names a key of a PreferenceScreen, which is opened directly, or the backup
        // folder, whose chooser dialog opens over the settings.
        if (screenName != null) {
            final Preference named = this.findPreference(screenName);
            if (named instanceof BackupFolderPreference) {
                ((BackupFolderPreference) named).showDialog(null);
            } else {
                this.setPreferenceScreen((PreferenceScreen) named);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Enables the home button and returns false, so no options menu is shown; the home press
        // is handled in onOptionsItemSelected.
        ThemeUtils.enableHomeButton(this);
        return false;
    }

    /** Prefixes the title with a hollow star when the value is the default one, a filled star otherwise. */
    final void markCurrentValueTitle(final String key, final Preference pref, final Object value) {
        // Stored objects are compared through toString against the default string. When both are
        // null, the value counts as the default.
        final String defaultValue = (String) PrefUtils.defaultValues.get(key);
        final boolean isDefault = (value != null) ? value.toString().equals(defaultValue) : (defaultValue == null);
        String title = pref.getTitle().toString();
        // An existing star and thin space are stripped (two characters) so that repeated calls
        // replace the marker instead of stacking it. For example, "★ Sort" with a default value
        // becomes "☆ Sort".
        if (title.startsWith("★\u2009") || title.startsWith("☆\u2009")) {
            title = title.substring(2);
        }
        title = (isDefault ? "☆\u2009" : "★\u2009") + title;
        pref.setTitle(title);
    }

    private void updateExternalDataSettings(final BackupOps.ExternalDataMode mode) {
        // Shows at most one of the two dependent preferences: neither for the two always modes,
        // the label picker for the label modes, and the size limit for the smaller-than mode.
        switch (mode) {
            case ENABLED_ALWAYS:
            case DISABLED_ALWAYS:
                this.backupSettingsGroup.removePreference(this.backupAppExternalDataMaxSizePref);
                this.backupSettingsGroup.removePreference(this.backupAppExternalDataLabelPref);
                break;
            case ENABLED_IF_IN_LABEL:
            case ENABLED_IF_NOT_IN_LABEL:
                this.backupSettingsGroup.removePreference(this.backupAppExternalDataMaxSizePref);
                this.backupSettingsGroup.addPreference(this.backupAppExternalDataLabelPref);
                // One of two summary resources is chosen, depending on whether the label includes
                // or excludes apps.
                this.backupAppExternalDataLabelPref.setSummary((mode == BackupOps.ExternalDataMode.ENABLED_IF_IN_LABEL) ? 2131166064 : 2131166065);
                break;
            case ENABLED_IF_SMALLER_THAN_MB:
                this.backupSettingsGroup.addPreference(this.backupAppExternalDataMaxSizePref);
                this.backupSettingsGroup.removePreference(this.backupAppExternalDataLabelPref);
                break;
            default:
                // Reached only for an ExternalDataMode constant not listed above.
                throw new RuntimeException();
        }
    }

    private void updateSearchByUi(final FilterDialog.SearchMode searchMode) {
        // Each suggestion toggle is shown only when the mode searches that kind of name;
        // APP_AND_PACKAGE_NAME shows both.
        if (searchMode == FilterDialog.SearchMode.APP_AND_PACKAGE_NAME || searchMode == FilterDialog.SearchMode.APP_NAME) {
            this.filtersGroup.addPreference(this.suggestAppNamesPref);
        } else {
            this.filtersGroup.removePreference(this.suggestAppNamesPref);
        }
        if (searchMode == FilterDialog.SearchMode.APP_AND_PACKAGE_NAME || searchMode == FilterDialog.SearchMode.PACKAGE_NAME) {
            this.filtersGroup.addPreference(this.suggestPackageNamesPref);
        } else {
            this.filtersGroup.removePreference(this.suggestPackageNamesPref);
        }
    }

    private boolean populateNandLockedLabelList() {
        final ListPreference pref = (ListPreference) this.findPreference("uninstallNandLockedSystemAppsInLabel");
        final List<BackupItem> items = LabelStore.getAllLabels(this);
        // The arrays are one longer than the label list because slot 0 holds an empty key with a
        // label from a string resource. For example, two labels give three entries.
        final String[] keys = new String[items.size() + 1];
        final String[] values = new String[items.size() + 1];
        keys[0] = "";
        values[0] = this.getString(2131165793);
        for (int i = 0; i < items.size(); ++i) {
            final BackupItem item = items.get(i);
            // Each entry value is the label's size field written as a decimal string, and the
            // visible text formats the label's name.
            keys[i + 1] = Long.toString(item.size);
            values[i + 1] = this.getString(2131165794, new Object[] { item.name });
        }
        pref.setEntries(values);
        pref.setEntryValues(keys);
        pref.setValue(PreferenceManager.getDefaultSharedPreferences(this).getString("uninstallNandLockedSystemAppsInLabel", null));
        // Returns true only when at least one label exists. onCreate uses false to attach the
        // click listener.
        return !items.isEmpty();
    }

    /**
     * Returns false and shows a toast naming minValue when the input is not an integer or is below
     * minValue. For example, with minValue 5, "abc" and "3" are rejected and "5" is accepted.
     */
    final boolean isAtLeast(final String input, final int minValue) {
        Integer value = null;
        try {
            value = Integer.parseInt(input);
        } catch (NumberFormatException ex) {}
        if (value == null || value < minValue) {
            ToastHelper.showToast(this.getString(2131166031, new Object[] { minValue }), 1);
            return false;
        }
        return true;
    }

    private void populateExternalDataLabels() {
        final ListPreference pref = (ListPreference) this.findPreference("backupAppExternalDataLabel");
        final List<BackupItem> items = LabelStore.getAllLabels(this);
        // Unlike the list above, this one has no empty first entry, so with no labels both arrays
        // have length zero.
        final String[] keys = new String[items.size()];
        final String[] values = new String[items.size()];
        for (int i = 0; i < items.size(); ++i) {
            final BackupItem item = items.get(i);
            keys[i] = Long.toString(item.size);
            values[i] = item.name;
        }
        pref.setEntries(values);
        pref.setEntryValues(keys);
        pref.setValue(PreferenceManager.getDefaultSharedPreferences(this).getString("backupAppExternalDataLabel", null));
    }

    @Override
    protected void onDestroy() {
        if (PrefUtils.instance == this) {
            PrefUtils.instance = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The home button closes the settings, which sets the result and runs the finish-time
        // work, and then restarts the main activity.
        if (item.getItemId() == ThemeUtils.homeButtonId) {
            this.finish();
            ActivityNavigator.restartMainActivity(this);
            return true;
        }
        return false;
    }

    final void updateConnectivityPreferences(Boolean ticloudEnabled, Boolean dropboxEnabled, Boolean boxEnabled, Boolean gdriveEnabled, final SharedPreferences prefs) {
        // Passing null for a flag means "use the stored value", which lets callers supply only the
        // flag that just changed.
        if (ticloudEnabled == null) {
            ticloudEnabled = prefs.getBoolean("ticloudEnabled", false);
        }
        if (dropboxEnabled == null) {
            dropboxEnabled = prefs.getBoolean("dropboxEnabled", false);
        }
        if (boxEnabled == null) {
            boxEnabled = prefs.getBoolean("boxEnabled", false);
        }
        if (gdriveEnabled == null) {
            gdriveEnabled = prefs.getBoolean("gdriveEnabled", false);
        }
        // Any one enabled target shows both the connectivity and syncOnPowerTypes entries. For
        // example, (null, false, true, false) with ticloudEnabled stored as false still shows them
        // because the third flag is true.
        final boolean hasIntegratedConnectivity = ticloudEnabled || dropboxEnabled || boxEnabled || gdriveEnabled;
        if (hasIntegratedConnectivity) {
            this.cloudSyncGroup.addPreference(this.connectivityPreference);
            this.cloudSyncGroup.addPreference(this.syncOnPowerTypesPref);
        } else {
            this.cloudSyncGroup.removePreference(this.connectivityPreference);
            this.cloudSyncGroup.removePreference(this.syncOnPowerTypesPref);
        }
    }

    /** The TiCloud state is always re-read from the preferences. */
    static void refreshConnectivityPreferences(final PrefUtils activity, final Boolean ticloudEnabled, final Boolean dropboxEnabled, final Boolean boxEnabled, final Boolean gdriveEnabled, final SharedPreferences prefs) {
        // The TiCloud argument is replaced with null, and the other three flags are passed through
        // as given.
        activity.updateConnectivityPreferences(null, dropboxEnabled, boxEnabled, gdriveEnabled, prefs);
    }

    static void applyExternalDataMode(final PrefUtils activity, final BackupOps.ExternalDataMode mode) {
        activity.updateExternalDataSettings(mode);
    }

    static void applySearchMode(final PrefUtils activity, final FilterDialog.SearchMode searchMode) {
        activity.updateSearchByUi(searchMode);
    }

    static boolean validateNotBlank(final PrefUtils activity, final String value) {
        // Whitespace-only input counts as blank: "  " is rejected with a toast and false, while "
        // a " passes.
        if (value.trim().equals("")) {
            ToastHelper.showToast(activity.getString(2131166316), 1);
            return false;
        }
        return true;
    }

    static boolean markSettingsChanged(final PrefUtils activity, final boolean changed) {
        // Sets the flag to true whatever the second argument is, and always returns true.
        activity.settingsChanged = true;
        return true;
    }

    static void showDropboxPreferences(final PrefUtils activity, final boolean show) {
        // Re-attaches or detaches the cached sub-screen. The cached field keeps it available after
        // removal, and the other show helpers below follow the same pattern for their own groups.
        if (show) {
            activity.cloudSyncGroup.addPreference(activity.dropboxPreferences);
            return;
        }
        activity.cloudSyncGroup.removePreference(activity.dropboxPreferences);
    }

    static void showBoxPreferences(final PrefUtils activity, final boolean show) {
        if (show) {
            activity.cloudSyncGroup.addPreference(activity.boxPreferences);
            return;
        }
        activity.cloudSyncGroup.removePreference(activity.boxPreferences);
    }

    static void showGdrivePreferences(final PrefUtils activity, final boolean show) {
        if (show) {
            activity.cloudSyncGroup.addPreference(activity.gdrivePreferences);
            return;
        }
        activity.cloudSyncGroup.removePreference(activity.gdrivePreferences);
    }

    static void showCryptographyPreferences(final PrefUtils activity, final boolean show) {
        if (show) {
            activity.cryptographyGroup.addPreference(activity.cryptographyPreferences);
            return;
        }
        activity.cryptographyGroup.removePreference(activity.cryptographyPreferences);
    }
}
