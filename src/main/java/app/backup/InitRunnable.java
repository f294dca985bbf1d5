/*
 * Runs the environment detection started by AppContext.loadEnvironment. It prepares busybox,
 * detects su, reads uid and gid, builds su warnings, checks compatibility and sqlite3, acquires
 * permissions and opens the backup folder. Results go to AppContext fields and MainActivity
 * statics, and optional progress text goes to the callback. Without busybox, every root step is
 * skipped. When READ_EXTERNAL_STORAGE is acquired, it restarts the app and returns before initDone
 * is set.
 */
package app.backup;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.IOException;

final class InitRunnable implements Runnable {
    private AppContext app;
    private ResultCallback callback;
    private boolean retry;

    InitRunnable( AppContext app, ResultCallback callback, boolean retry) {
        this.app = app;
        this.callback = callback;
        this.retry = retry;
    }

    @Override
    public final void run() {
        boolean deviceRooted = false;
        boolean rootGroup = false;
        if (this.callback != null) {
            this.callback.onResult(this.app.getString(R.string.progress_detecting_root_tools));
        }

        boolean triedBundledBusybox = StorageUtils.initBusybox(app);
        AppContext.RootCheckResult rootCheck = AppContext.detectSu();
        if (this.callback != null) {
            this.callback.onResult(this.app.getString(R.string.progress_detecting_su));
        }

        // When retrying, wait up to 10 times 10 seconds for busybox to become available
        int triesCounter = this.retry?10:1;
        MainActivity.ToolInfo busyboxInfo;
        while(true) {
            busyboxInfo = StorageUtils.detectBusybox(triedBundledBusybox, this.app);
            this.app.extraPath = busyboxInfo.path;
            MainActivity.busyboxFound = this.app.extraPath != null;
            // The pre-decrement makes retry=false try once (1 becomes 0) and retry=true try ten
            // times with up to nine sleeps between them.
            if (MainActivity.busyboxFound || --triesCounter == 0) {
                break;
            }

            ShellUtils.sleepMillis(10000);
        }

        if (MainActivity.busyboxFound) {
            if (this.callback != null) {
                this.callback.onResult(this.app.getString(R.string.progress_detecting_rooted_device));
            }

            try {
                // Runs "id -u" and "id -g" in one shell line, so the first output line is the uid
                // and the second is the gid, and "0" means root. An IOException leaves both flags
                // false.
                ShellCommand e = new ShellCommand(MainActivity.busyboxPath + " id -u ; " + MainActivity.busyboxPath + " id -g");
                String onlyRootGroupProcess = e.delegate.getReader().readLine();
                String id_g_str = e.delegate.getReader().readLine();
                e.delegate.getLength();
                deviceRooted = "0".equals(onlyRootGroupProcess);
                rootGroup = "0".equals(id_g_str);
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            this.app.isRoot = deviceRooted;
            this.app.isRootGroup = rootGroup;
            String firstWarning;
            // Warns only on API 18 and later, when the preference is on and su is neither SuperSU
            // nor Magisk. The su version text is the first format argument.
            if (AppEntry.isApiAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2) && PrefUtils.getWarnIfSuBinaryNotRecommended(PreferenceManager.getDefaultSharedPreferences(AppContext.appContext)) && !rootCheck.isSuperSu && !rootCheck.isMagiskSu) {
                firstWarning = this.app.getString(R.string.alert_recommended_su_not_detected, rootCheck.suPath, "4.3+", this.app.getString(R.string.application_name) + " / " + this.app.getString(R.string.recommended_su_superes));
            } else {
                firstWarning = null;
            }

            String secondWarning;
            // Short-circuiting means SuperSU's preference file is read only when restores always
            // go to external media and su is SuperSU.
            if (PrefUtils.getRestoreAppsTo(PreferenceManager.getDefaultSharedPreferences(AppContext.appContext)) == PackageActions.RestoreLocation.ALWAYS_EXTERNAL_MEDIA && rootCheck.isSuperSu && this.app.isSuperSuMountNamespaceEnabled()) {
                secondWarning = this.app.getString(R.string.alert_recommendation_disable_su_option, this.app.getString(R.string.restore_location_run_app_from_external_storage_label), this.app.getString(R.string.application_name));
            } else {
                secondWarning = null;
            }

            this.app.firstWarning = firstWarning;
            this.app.secondWarning = secondWarning;

            // Sets mode 755 on the app data directory and the files directory in one busybox call.
            new ShellCommand(MainActivity.busyboxPath + " chmod 755 \"" + StorageUtils.getAppDataPath(this.app.getApplicationContext()) + "\" \"" + this.app.getFilesDir().getAbsolutePath() + "\"").delegate.getLength();

            if (this.callback != null) {
                this.callback.onResult(this.app.getString(R.string.progress_detecting_compatibility));
            }

            MainActivity.detectCompatibility();
            // Only a bundled busybox gets the extra shell check; any other busybox is treated as
            // working.
            MainActivity.shellWorking = busyboxInfo.isBundled?StorageUtils.isShellWorking():true;
            StorageUtils.loadAdoptedStorage();
            if (this.callback != null) {
                this.callback.onResult(this.app.getString(R.string.progress_checking_sqlite));
            }

            this.app.rootInfo = StorageUtils.initSqlite3(this.app);
            // Both flags are recomputed only when sqlite3 was found. "0".equals treats a missing
            // setting as not "0", so a missing setting leaves the flag false.
            if (this.app.rootInfo.path != null) {
                this.app.isDataReady = false;
                if (!PackageActions.isSilentInstallAllowed(this.app) && "0".equals(Settings.System.getString(this.app.getContentResolver(), "install_non_market_apps"))) {
                    this.app.isDataReady = true;
                }

                this.app.isRestoreEnabled = false;
                if ("0".equals(Settings.System.getString(this.app.getContentResolver(), "adb_enabled"))) {
                    this.app.isRestoreEnabled = true;
                }
            }

            if (this.callback != null) {
                this.callback.onResult(this.app.getString(R.string.progress_granting_permissions));
            }

            // These two requests use the true flag, and their results are not checked.
            Permissions.acquirePermission("com.android.voicemail.permission.READ_WRITE_ALL_VOICEMAIL", true);
            Permissions.acquirePermission("android.permission.WRITE_MEDIA_STORAGE", true);
            boolean acquiredStoragePerm = false;
            if (AppEntry.isApiAtLeast(Build.VERSION_CODES.M)) {
                String[] permissions = Permissions.PERMISSIONS;
                int count = permissions.length;

                for(int i = 0; i < count; ++i) {
                    String perm = permissions[i];
                    // Only permissions that were acquired are considered, and only
                    // READ_EXTERNAL_STORAGE triggers the restart below.
                    if (!Permissions.acquirePermission(perm, false)) {
                        continue;
                    }

                    if ("android.permission.READ_EXTERNAL_STORAGE".equals(perm)) {
                        acquiredStoragePerm = true;
                    }
                }
            }

            if (acquiredStoragePerm) {
                this.app.restartAfterStoragePermission(true);
                return;
            }
        }

        if (this.callback != null) {
            this.callback.onResult(this.app.getString(R.string.progress_checking_backup_folder));
        }

        ArchiveCache.setBackupFolder(ArchiveCache.openBackupFolder(PreferenceManager.getDefaultSharedPreferences(app)));
        // Without an initialized license, cloud storage and backup encryption flags are turned off
        // on every run.
        if (!LicenseChecker.isInitialized()) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
            editor.putBoolean("dropboxEnabled", false);
            editor.putBoolean("boxEnabled", false);
            editor.putBoolean("gdriveEnabled", false);
            editor.putBoolean("backupsCryptoEnabled", false);
            editor.commit();
        }

        this.app.initDone = true;
        Log.i(AppContext.TAG, "Init done in " + (System.currentTimeMillis() - this.app.initStartTime) + " ms.");
    }
}
