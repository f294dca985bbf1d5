/*
 * Validates and applies changes from the settings screen: every change is first passed to
 * markCurrentValueTitle, then a branch chosen by the preference key may reject it, show a toast,
 * flag a restart, or push the new value to other parts of the app. The returned boolean tells the
 * preference framework whether to store the new value, so false both rejects bad input and keeps
 * action-only entries such as the erase-token items from being saved. Cloud provider toggles
 * require the license check, then keep that provider's visible preferences, stored credentials and
 * backup destinations in step with the new value.
 */
package app.backup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.Toast;

import com.pridatia.TitaniumBackup.MainActivity;

// Reacts to changes made on the settings screen:
final class PreferenceChangeHandler implements Preference.OnPreferenceChangeListener
{
  /**
   * Package-visible so the listeners created here, DialogClickListener2 and ViewClickListener, can
   * reach the activity.
   */
  final PrefUtils activity;
  /**
   * Read for the current backup location and passed to the connectivity refresh.
   */
  private SharedPreferences preferences;
  
  PreferenceChangeHandler(PrefUtils activity, SharedPreferences preferences)
  {
    this.activity = activity;
    this.preferences = preferences;
  }
  
  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue)
  {
    String key = preference.getKey();
        
    // Called for every key before any check, so it runs even for changes that a branch below
    // rejects.
    activity.markCurrentValueTitle(key, preference, newValue);
        
    if (key.equals("maxBackupsPerApp")) {
      // Accepted only when LicenseChecker reports initialized; otherwise a vibration and purchase
      // toast go with the rejection.
      if (LicenseChecker.isInitialized()) {
        ToastHelper.showToast(ToastHelper.appContext.getString(R.string.restart_required), Toast.LENGTH_LONG);
      } else {
        Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // A 50 millisecond pulse.
        v.vibrate(50);
        ToastHelper.showToast(ToastHelper.appContext.getString(R.string.market_license_required_purchase_required), Toast.LENGTH_LONG);
        return false;
      }
    } else if (key.equals("preferredCodec")) {
      ToastHelper.showToast(ToastHelper.appContext.getString(R.string.restart_required), Toast.LENGTH_LONG);
    } else if (key.equals("backupsCryptoSessionKeySize")) {
      ToastHelper.showToast(ToastHelper.appContext.getString(R.string.restart_required), Toast.LENGTH_LONG);
    } else if (key.equals("backupLocation")) {
      
      // Choosing the location already in use is accepted with no restart, as long as a backup
      // folder is already resolved.
      if (newValue.equals(PrefUtils.getBackupLocation(preferences)) && ArchiveCache.getBackupFolder() != null) {
        return true;
      }
      // Refused while ProgressController.isAvailable() or MainActivity.busy is true; returning
      // false keeps the old location stored.
      if (ProgressController.isAvailable() || MainActivity.busy) { // only if not busy
        ToastHelper.showToast(ToastHelper.appContext.getString(R.string.backup_goto_restart), Toast.LENGTH_LONG);
        return false;
      }
      
      // Restart is required:
      PrefUtils.markSettingsChanged(activity, true);
      ToastHelper.showToast(ToastHelper.appContext.getString(R.string.restart_required_restarting), Toast.LENGTH_LONG);
      return true;
      
    } else if (key.equals("ticloudEnabled")) {
      // This key is always rejected: the handler vibrates, shows an offer dialog and returns
      // false, so the stored value never changes here.
      Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
      v.vibrate(50);
      
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle(R.string.pro_feature_premium_offer_title);
      
      // The inflated view and the positive button both end in ChangeLogActivity.setupActivity
      // through their listeners.
      View view = View.inflate(activity, R.layout.changelog, null);
      view.setOnClickListener(
              new ViewClickListener(this));
      
      builder.setView(view);
      builder.setNeutralButton(R.string.pro_feature_premium_offer_ignore, null);
      // Html.fromHtml renders the purchase label in bold.
      builder.setPositiveButton(Html.fromHtml("<b>" + activity.getString(R.string.pro_feature_premium_offer_purchase) + "</b>"),
              new DialogClickListener2(this));

      builder.show();
      return false;
    
    } else if (key.equals("ticloudEraseAccessToken")) {
      // Erase entries act as buttons: the saved state is cleared and returning false leaves the
      // preference value itself unchanged.
      TiCloudProvider.clearSyncState(activity);
      ToastHelper.showToast(activity.getString(R.string.cloud_credentials_removed, TiCloudProvider.getProviderLabel(activity)), Toast.LENGTH_LONG);
      return false;
      
    } else if (key.equals("dropboxEnabled")) {
      
      // Same license gate as maxBackupsPerApp, applied before any state changes.
      if (!LicenseChecker.isInitialized()) {
        // Vibrate to signal to the user that this option is only for paying customers:
        Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(50);
        ToastHelper.showToast(ToastHelper.appContext.getString(R.string.market_license_required_purchase_required), Toast.LENGTH_LONG);
        return false;
      } 
      
      // Assumes newValue is a Boolean; any other type throws ClassCastException.
      final boolean newSetting = ((Boolean) newValue).booleanValue();
      PrefUtils.showDropboxPreferences(activity, newSetting);
      
      // The Dropbox flag fills the second of the four provider arguments, the same slot used in
      // updateBackupDestinations below; Box uses the third and Google Drive the fourth.
      PrefUtils.refreshConnectivityPreferences(activity, null, newSetting, null, null, preferences);
      
      // Turning the provider off also clears its stored credentials and names the provider in the
      // toast.
      if (!newSetting) {
        DropboxBackend.clearCredentials(activity);
        ToastHelper.showToast(activity.getString(R.string.cloud_credentials_removed, DropboxBackend.getAppName(activity)), Toast.LENGTH_LONG);
      }
      
      MainActivity.updateBackupDestinations(null, newSetting, null, null, activity);
      return true;
    
    } else if (key.equals("dropboxEraseAccessToken")) {
      // Same button-like behaviour as the other erase entries: credentials cleared, value not
      // stored.
      DropboxBackend.clearCredentials(activity);
      ToastHelper.showToast(activity.getString(R.string.cloud_credentials_removed, DropboxBackend.getAppName(activity)), Toast.LENGTH_LONG);
      return false;
  
    } else if (key.equals("boxEnabled")) {
      
      if (!LicenseChecker.isInitialized()) {
        // Vibrate to signal to the user that this option is only for paying customers:
        Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(50);
        ToastHelper.showToast(ToastHelper.appContext.getString(R.string.market_license_required_purchase_required), Toast.LENGTH_LONG);
        return false;
      } 
      
      final boolean newSetting = ((Boolean) newValue).booleanValue();
      PrefUtils.showBoxPreferences(activity, newSetting);
      
      // Same flow as Dropbox, with the Box flag in the third provider slot.
      PrefUtils.refreshConnectivityPreferences(activity, null, null, newSetting, null, preferences);
      
      if (!newSetting) {
        BoxProvider.clearCredentials(activity);
        ToastHelper.showToast(activity.getString(R.string.cloud_credentials_removed, BoxProvider.getAppName(activity)), Toast.LENGTH_LONG);
      }
      
      MainActivity.updateBackupDestinations(null, null, newSetting, null, activity);
      return true;
    
    } else if (key.equals("boxEraseAccessToken")) {
      BoxProvider.clearCredentials(activity);
      ToastHelper.showToast(activity.getString(R.string.cloud_credentials_removed, BoxProvider.getAppName(activity)), Toast.LENGTH_LONG);
      return false;
    } else if (key.equals("gdriveEnabled")) {
      
      if (!LicenseChecker.isInitialized()) {
        // Vibrate to signal to the user that this option is only for paying customers:
        Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(50);
        ToastHelper.showToast(ToastHelper.appContext.getString(R.string.market_license_required_purchase_required), Toast.LENGTH_LONG);
        return false;
      } 
      
      final boolean newSetting = ((Boolean) newValue).booleanValue();
      PrefUtils.showGdrivePreferences(activity, newSetting);
      
      // Same flow again, with the Google Drive flag in the fourth provider slot.
      PrefUtils.refreshConnectivityPreferences(activity, null, null, null, newSetting, preferences);
      
      if (!newSetting) {
        GoogleDriveStorage.clearPreferences(activity);
        ToastHelper.showToast(activity.getString(R.string.cloud_credentials_removed, GoogleDriveStorage.getAppName(activity)), Toast.LENGTH_LONG);
      }
      
      MainActivity.updateBackupDestinations(null, null, null, newSetting, activity);
      return true;
    
    } else if (key.equals("gdriveEraseAccessToken")) {
      GoogleDriveStorage.clearPreferences(activity);
      ToastHelper.showToast(activity.getString(R.string.cloud_credentials_removed, GoogleDriveStorage.getAppName(activity)), Toast.LENGTH_LONG);
      return false;
    } else if (key.equals("backupsCryptoEnabled")) {
      // Shows or hides the cryptography preferences and updates MainActivity, then falls through
      // to return true.
      boolean newSetting = ((Boolean) newValue).booleanValue();
      PrefUtils.showCryptographyPreferences(activity, newSetting);
      MainActivity.setCryptoEnabled(newSetting);
    } else if (key.equals("languageOverride")) {
      ((AppContext) activity.getApplicationContext()).setLocale((String) newValue);
      // The locale is applied to the application context before the restart flag is set.
      PrefUtils.markSettingsChanged(activity, true);
      ToastHelper.showToast(ToastHelper.appContext.getString(R.string.restart_required_restarting), Toast.LENGTH_LONG);
    } else if (key.equals("customerName") || key.equals("customerEmail") || key.equals("forceUseSystemBusyBox") ||
      key.equals("forceUseSystemSQLite")) {
      // These four keys only take effect after a restart, so it is flagged and the value still
      // stored.
      PrefUtils.markSettingsChanged(activity, true);
      ToastHelper.showToast(ToastHelper.appContext.getString(R.string.restart_required_restarting), Toast.LENGTH_LONG);
    } else if (key.equals("uninstallNandLockedSystemAppsInLabel")) {
      // Only a warning; the new value is still accepted.
      ToastHelper.showToast(ToastHelper.appContext.getString(R.string.not_for_normal_app_uninstallation_warning), Toast.LENGTH_LONG);
    } else if (key.equals("minBackupAgeForRefresh")) {
      // Numeric fields arrive as strings; the bound is 1 here and 0 for passphraseMemoryMinutes
      // and wifiConnectTimeout, and a false result rejects the entry.
      if (!activity.isAtLeast((String) newValue, 1)) {
        return false;
      }
    } else if (key.equals("passphraseMemoryMinutes")) {
      if (!activity.isAtLeast((String) newValue, 0)) {
        return false;
      }
    } else if (key.equals("backupAppExternalDataMaxSize")) {
      if (!activity.isAtLeast((String) newValue, 1)) {
        return false;
      }
    } else if (key.equals("wifiConnectTimeout")) {
      if (!activity.isAtLeast((String) newValue, 0)) {
        return false;
      }
    } else if (key.equals("useBinarySizeUnits")) {
      // Applied immediately, with no restart flagged.
      FileSizeFormatter.configureUnits(((Boolean) newValue).booleanValue());
    } else if (key.equals("backupAppExternalData")) {
      // The label-based modes need a label, so point out when none is set:
      BackupOps.ExternalDataMode mode = BackupOps.ExternalDataMode.valueOf((String) newValue);
      if (mode == BackupOps.ExternalDataMode.ENABLED_IF_IN_LABEL || mode == BackupOps.ExternalDataMode.ENABLED_IF_NOT_IN_LABEL) {
        
        // This local shadows the preferences field and reads the default shared preferences
        // instead.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String label = PrefUtils.getBackupAppExternalDataLabel(preferences);
        // An empty label setting skips the lookup; otherwise the text is parsed as a long id, and
        // a non-numeric value throws NumberFormatException.
        BackupItem l = label.equals("") ? null : LabelStore.getLabel(Long.parseLong(label), activity);
        // The toast only warns; the mode is still applied below and stored.
        if (l == null) {
          ToastHelper.showToast(activity.getString(R.string.would_you_like_to_specify_a_label, activity.getString(R.string.backup_apps_external_data)), Toast.LENGTH_LONG);
        }
      }
      
      PrefUtils.applyExternalDataMode(activity, mode);
    } else if (key.equals("toastNotifTheme")) {
      // valueOf needs the exact constant name; any other string throws IllegalArgumentException,
      // as with the searchBy and backupAppExternalData branches.
      ToastHelper.applyStyle(NotificationHelper.Background.valueOf((String) newValue));
    } else if (key.equals("searchBy")) {
      PrefUtils.applySearchMode(activity, FilterDialog.SearchMode.valueOf((String) newValue));
    } else if (key.equals("ticloudMaxBackupsPerApp") || key.equals("ticloudBackupLabels") ||
      key.equals("dropboxMaxBackupsPerApp") || key.equals("dropboxBackupLabels") ||
      key.equals("boxMaxBackupsPerApp") || key.equals("boxBackupLabels") ||
      key.equals("gdriveMaxBackupsPerApp") || key.equals("gdriveBackupLabels")) {
      
      // Called with null in all four provider slots after a limit or label change.
      MainActivity.updateBackupDestinations(null, null, null, null, activity);
      
    } else if (key.equals("ticloudBackupLocation") || key.equals("dropboxBackupLocation") || key.equals("boxBackupLocation")|| key.equals("gdriveBackupLocation")) {
      // Slashes are stripped before validation, so a value such as "//" becomes empty before
      // validateNotBlank sees it.
      String newFolder = ((String) newValue).replace("/", "");
      
      if (!PrefUtils.validateNotBlank(activity, newFolder)) {
        return false;
      }
    }
    // Unmatched keys and branches that fall through are accepted and stored.
    return true;
  }
}
