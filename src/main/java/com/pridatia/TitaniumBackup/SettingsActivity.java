/*
 * Shows the preferences screen, checks edits to nine keys through one shared change listener, and
 * offers static getters that read each stored preference. The listener can refuse a change by
 * returning false: pro-only keys are refused in the free version, and the backup location is
 * refused while a task or the app list load is running. For keys that need a restart, the listener
 * sets mustReloadApp, and finish() turns that flag into result code 5 rather than 4 for the
 * caller. After finishing, encryption is switched off if no key pair is stored, and BackupRestore
 * then backs up or deletes these settings. Most getters fall back to null or false, so those that
 * parse the value or convert it to an enum need the key to hold a value.
 */
package com.pridatia.TitaniumBackup;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.pridatia.TitaniumBackup.backupRestore.BackupArchives;
import com.pridatia.TitaniumBackup.data.MyAppInfo;
import com.pridatia.TitaniumBackup.dropbox.DropboxEngine;
import com.pridatia.TitaniumBackup.service.TestService;
import com.pridatia.TitaniumBackup.settings.BackupRestore;
import com.pridatia.TitaniumBackup.tools.MyProgressDialog;
import com.pridatia.TitaniumBackup.tools.PackageInstaller;
import com.pridatia.TitaniumBackup.tools.Vibrate;

import java.util.ArrayList;
import java.util.Arrays;

public class SettingsActivity extends PreferenceActivity {
	/**
	 * Default for string getters, so an unset key reads as null; Integer.parseInt(null) and
	 * Enum.valueOf(null) throw, so the parsed and enum keys must have a stored value.
	 */
	public static final String UNDEFINED_STRING = null;
	public static final boolean UNDEFINED_BOOL = false;

    /**
     * Set by the listener for keys that need a restart and read only in finish(); nothing in this
     * class clears it, even if the user changes the value back.
     */
    private boolean mustReloadApp = false;

    @SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// Returning false leaves the stored value unchanged; returning true lets the preference
		// save newValue.
		final Preference.OnPreferenceChangeListener prefChangeListener = new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (preference.getKey().equals("maxBackupsPerApp")) {
					// In the free version any change is refused, with a short vibration and a
					// toast, so the old value stays.
					if (!MainActivity.IS_PRO_VERSION) {
						Vibrate.vibrateShort(SettingsActivity.this);
						Toast.makeText(getBaseContext(), R.string.only_available_for_donate_users, Toast.LENGTH_LONG).show();
						return false;
					} else {
						settingAppliedMsg();
					}
				} else if (preference.getKey().equals("preferredCodec")) {
					settingAppliedMsg();
				} else if (preference.getKey().equals("backupsCryptoSessionKeySize")) {
					settingAppliedMsg();
				} else if (preference.getKey().equals("backupLocation")) {
					// Accepted only when neither a TestService task nor the app list load is
					// running; otherwise it is refused and the old location is kept.
					if (!TestService.isTaskRunning() && !MainActivity.isLoadingAppsList) {
						mustReloadApp = true;
						Toast.makeText(getBaseContext(), R.string.app_will_be_restarted_when_exiting_preferences, Toast.LENGTH_SHORT).show();
						return true;
					} else {
						Toast.makeText(getBaseContext(), R.string.an_operation_is_already_in_progress, Toast.LENGTH_SHORT).show();
						return false;
					}
				} else if (preference.getKey().equals("dropboxEnabled")) {
					if (!MainActivity.IS_PRO_VERSION) {
						Vibrate.vibrateShort(SettingsActivity.this);
						Toast.makeText(getBaseContext(), R.string.only_available_for_donate_users, Toast.LENGTH_LONG).show();
						return false;
					} else {
						// Wipe out stored token
						final boolean dropboxEnabled = (Boolean)newValue;
						// Turning Dropbox off erases the stored token; turning it on keeps any
						// token. Either way a restart is scheduled.
						if (!dropboxEnabled) {
							DropboxEngine.wipeToken(SettingsActivity.this);
							Toast.makeText(getBaseContext(), R.string.dropbox_access_token_was_erased, Toast.LENGTH_LONG).show();
						}
						// Schedule restart
						mustReloadApp = true;
						Toast.makeText(getBaseContext(), R.string.app_will_be_restarted_when_exiting_preferences, Toast.LENGTH_SHORT).show();
					}
				} else if (preference.getKey().equals("languageOverride")) {
					((MainApplication)getApplicationContext()).applyLocaleOverride((String)newValue);
					// The locale is applied to the application at once, yet a reload is still
					// scheduled.
					mustReloadApp = true;
					Toast.makeText(getBaseContext(), R.string.app_will_be_restarted_when_exiting_preferences, Toast.LENGTH_SHORT).show();
				} else if (preference.getKey().equals("customerName") || preference.getKey().equals("customerEmail") || preference.getKey().equals("wakeLocksMode")) {
					mustReloadApp = true;
					Toast.makeText(getBaseContext(), R.string.app_will_be_restarted_when_exiting_preferences, Toast.LENGTH_SHORT).show();
				}
				// Reached by keys with no special handling and by the accepted branches above that
				// don't return early.
				return true;
			}
			private void settingAppliedMsg() {
				Toast.makeText(getBaseContext(), R.string.setting_applied_and_will_take_effect_on_next_backup, Toast.LENGTH_LONG).show();
			}
		};

		// Show warning knowing that some options only work on donate version
		findPreference("maxBackupsPerApp").setOnPreferenceChangeListener(prefChangeListener);
		findPreference("preferredCodec").setOnPreferenceChangeListener(prefChangeListener);
		findPreference("backupsCryptoSessionKeySize").setOnPreferenceChangeListener(prefChangeListener);
		findPreference("backupLocation").setOnPreferenceChangeListener(prefChangeListener);
		findPreference("dropboxEnabled").setOnPreferenceChangeListener(prefChangeListener);
		findPreference("languageOverride").setOnPreferenceChangeListener(prefChangeListener);
		findPreference("customerName").setOnPreferenceChangeListener(prefChangeListener);
		findPreference("customerEmail").setOnPreferenceChangeListener(prefChangeListener);
		findPreference("wakeLocksMode").setOnPreferenceChangeListener(prefChangeListener);
		// Disable some controls that don't work in free version
		findPreference("restoreMode").setEnabled(MainActivity.IS_PRO_VERSION);
		findPreference("migrateSystemDataOnRestore").setEnabled(MainActivity.IS_PRO_VERSION);
		findPreference("backupsCryptoEnabled").setEnabled(MainActivity.IS_PRO_VERSION);
		// Enabled only when MyAppInfo reports Froyo or later, independent of the pro flag.
		findPreference("overrideTargetOnRestore").setEnabled(MyAppInfo.isAtLeastFroyo());
		// Link to URL
		findPreference("languageOverride").setSummary(getString(R.string.translations_of_X_are_at_Y, "TB", "\u21d2http://crowdin.net/project/titanium-backup"));
		// Hide GUI customization options if they can't be used
		if (!MainActivity.canCustomizeUserNameAndEmail())
			((PreferenceGroup)findPreference("gui_preferences")).removePreference(findPreference("gui_customization"));
		// Add in custom "All history" value for sync coverage
		addEntryToList((ListPreference)findPreference("dropboxMaxBackupsPerApp"), 0, "0", getString(R.string.sync_coverage_all_history));
	}

	/**
	 * Copies the labels and values into lists and inserts the new pair at the same index, so
	 * labels and values stay aligned by position; e.g. idx 0 makes "0" / "All history" the first
	 * choice. Both arrays are then written back.
	 */
	private void addEntryToList(ListPreference dropboxMaxBackupsPerApp, int idx, String newEntryValue, String newEntry) {
		final ArrayList<CharSequence> entryValues = new ArrayList<CharSequence>(Arrays.asList(dropboxMaxBackupsPerApp.getEntryValues()));
		final ArrayList<CharSequence> entries = new ArrayList<CharSequence>(Arrays.asList(dropboxMaxBackupsPerApp.getEntries()));
		entryValues.add(idx, newEntryValue);
		entries.add(idx, newEntry);
		dropboxMaxBackupsPerApp.setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));
		dropboxMaxBackupsPerApp.setEntries(entries.toArray(new CharSequence[entries.size()]));
	}

	@Override
	public void finish() {
		// 5 asks the caller to reload the app and 4 means no reload is needed; the caller reads
		// these codes.
		if (mustReloadApp)
			setResult(5);
		else
			setResult(4);
		// The consistency check and the settings backup run after super.finish(), which only asks
		// for the activity to close, so this context is still usable for prefs and toasts.
		super.finish();
		// Check consistency after finishing
		checkConsistency();
		// Back up or delete our own settings if needed
		BackupRestore.backupOrDeleteMySettings_ifNeeded(this);
	}

	private void checkConsistency() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Encryption enabled with no key pair is forced off; commit() writes synchronously, so the
		// backup step that follows reads the corrected value.
		if (getPref_backupsCryptoEnabled(prefs) && getPref_backupsCryptoKeyPair(prefs) == null) {
			prefs.edit().putBoolean("backupsCryptoEnabled", false).commit();
			Toast.makeText(getBaseContext(), R.string.crypto_disabled_because_no_master_key_exists, Toast.LENGTH_LONG).show();
		}
	}

	static public int getPref_maxBackupsPerApp(SharedPreferences prefs) {
		// Stored as a string by the list preference; the assert on a minimum of 1 runs only when
		// assertions are enabled.
		final int maxBackupsPerApp = Integer.parseInt(prefs.getString("maxBackupsPerApp", UNDEFINED_STRING));
		assert maxBackupsPerApp >= 1;
		return maxBackupsPerApp;
	}
	static public int getPref_minBackupAgeForRefresh(SharedPreferences prefs) {
		final int minBackupAgeForRefresh = Integer.parseInt(prefs.getString("minBackupAgeForRefresh", UNDEFINED_STRING));
		assert minBackupAgeForRefresh >= 0;
		return minBackupAgeForRefresh;
	}
	static public boolean getPref_backupNormalApps(SharedPreferences prefs) {
		return prefs.getBoolean("backupNormalApps", UNDEFINED_BOOL);
	}
	static public boolean getPref_backupPrivateApps(SharedPreferences prefs) {
		return prefs.getBoolean("backupPrivateApps", UNDEFINED_BOOL);
	}
	static public boolean getPref_backupMarketEntry(SharedPreferences prefs) {
		return prefs.getBoolean("backupMarketEntry", UNDEFINED_BOOL);
	}
	static public BackupArchives.CODEC getPref_preferredCodec(SharedPreferences prefs) {
		return BackupArchives.CODEC.valueOf(prefs.getString("preferredCodec", UNDEFINED_STRING));
	}
	static public MyAppInfo.ListSorting getPref_appListSorting(SharedPreferences prefs) {
		// The only enum getter with a non-null default (BY_APP_NAME), so it still works when the
		// key is unset.
		return MyAppInfo.ListSorting.valueOf(prefs.getString("appListSorting", MyAppInfo.ListSorting.BY_APP_NAME.toString()));
	}
	static public String getPref_backupLocation(SharedPreferences prefs) {
		return prefs.getString("backupLocation", UNDEFINED_STRING);
	}
	static public boolean getPref_overrideTargetOnRestore(SharedPreferences prefs) {
		return prefs.getBoolean("overrideTargetOnRestore", UNDEFINED_BOOL);
	}
	static public PackageInstaller.InstallMode getPref_restoreMode(SharedPreferences prefs) {
		return PackageInstaller.InstallMode.valueOf(prefs.getString("restoreMode", UNDEFINED_STRING));
	}
	static public boolean getPref_autoSaveAndRestoreSettings(SharedPreferences prefs) {
		return prefs.getBoolean("autoSaveAndRestoreSettings", UNDEFINED_BOOL);
	}
	static public boolean getPref_removeMarketEntryOnUninstall(SharedPreferences prefs) {
		return prefs.getBoolean("removeMarketEntryOnUninstall", UNDEFINED_BOOL);
	}
	static public boolean getPref_migrateSystemDataOnRestore(SharedPreferences prefs) {
		return prefs.getBoolean("migrateSystemDataOnRestore", UNDEFINED_BOOL);
	}
	static public boolean getPref_uninstallStickyApps(SharedPreferences prefs) {
		return prefs.getBoolean("uninstallStickyApps", UNDEFINED_BOOL);
	}
	static public MyProgressDialog.WakeLockMode getPref_wakeLocksMode(SharedPreferences prefs) {
		return MyProgressDialog.WakeLockMode.valueOf(prefs.getString("wakeLocksMode", UNDEFINED_STRING));
	}
	static public boolean getPref_dropboxEnabled(SharedPreferences prefs) {
		return prefs.getBoolean("dropboxEnabled", UNDEFINED_BOOL);
	}
	static public String getPref_dropboxBackupLocation(SharedPreferences prefs) {
		return prefs.getString("dropboxBackupLocation", UNDEFINED_STRING);
	}
	static public String getPref_dropboxBackupLabels(SharedPreferences prefs) {
		// Falls back to "all" when unset, unlike the other string getters, which return null.
		return prefs.getString("dropboxBackupLabels", "all");
	}
	static public boolean getPref_warnIfNoUsbDebug(SharedPreferences prefs) {
		return prefs.getBoolean("warnIfNoUsbDebug", UNDEFINED_BOOL);
	}
	static public boolean getPref_backupsCryptoEnabled(SharedPreferences prefs) {
		return prefs.getBoolean("backupsCryptoEnabled", UNDEFINED_BOOL);
	}
	static public String getPref_backupsCryptoKeyPair(SharedPreferences prefs) {
		// Null when no key pair is stored; checkConsistency relies on that null.
		return prefs.getString("backupsCryptoKeyPair", UNDEFINED_STRING);
	}
	static public int getPref_backupsCryptoSessionKeySize(SharedPreferences prefs) {
		return Integer.parseInt(prefs.getString("backupsCryptoSessionKeySize", UNDEFINED_STRING));
	}
	static public int getPref_passphraseMemoryMinutes(SharedPreferences prefs) {
		return Integer.parseInt(prefs.getString("passphraseMemoryMinutes", UNDEFINED_STRING));
	}
	static public boolean getPref_hideKeyboardInFiltersScreen(SharedPreferences prefs) {
		return prefs.getBoolean("hideKeyboardInFiltersScreen", UNDEFINED_BOOL);
	}
	static public boolean getPref_removeMarketEntryOnFreeze(SharedPreferences prefs) {
		return prefs.getBoolean("removeMarketEntryOnFreeze", UNDEFINED_BOOL);
	}
	static public String getPref_languageOverride(SharedPreferences prefs) {
		return prefs.getString("languageOverride", UNDEFINED_STRING);
	}
	static public String getPref_customerName(SharedPreferences prefs) {
		return prefs.getString("customerName", UNDEFINED_STRING);
	}
	static public String getPref_customerEmail(SharedPreferences prefs) {
		return prefs.getString("customerEmail", UNDEFINED_STRING);
	}
	static public int getPref_dropboxMaxBackupsPerApp(SharedPreferences prefs) {
		// Unlike maxBackupsPerApp, 0 is allowed here; it is the "All history" value that onCreate
		// adds to the list.
		final int v = Integer.parseInt(prefs.getString("dropboxMaxBackupsPerApp", UNDEFINED_STRING));
		assert v >= 0;
		return v;
	}
	static public MyPropertiesViewer.UninstallConfirmType getPref_confirmManualAppUninstall(SharedPreferences prefs) {
		return MyPropertiesViewer.UninstallConfirmType.valueOf(prefs.getString("confirmManualAppUninstall", UNDEFINED_STRING));
	}
}
