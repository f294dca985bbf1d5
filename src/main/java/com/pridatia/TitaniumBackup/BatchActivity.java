/*
 * Shows a list of batch operations over the apps that pass the main screen's current filter, with
 * each row giving the number of apps it would touch, and runs the chosen operation. onCreate shows
 * a progress dialog and starts a thread that calls buildBatch. buildBatch either reuses the map
 * kept across a configuration change or calls buildScenarios to sort every app into lists keyed by
 * BatchAction, then posts to the UI thread to install the adapter. A row's button opens
 * MyBatchConfirmDialog, whose callback starts a TaskRunnable through TestService; that task calls
 * doBatchAction, which hands off to one of the doBatch* workers. Most workers take apps one at a
 * time from the end of the list they are given and call the same Runnable again from a completion
 * callback, until the list is empty or the user cancels.
 */
package com.pridatia.TitaniumBackup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.MyFilterDialog.FilterParameters;
import com.pridatia.TitaniumBackup.backupRestore.BackupArchives;
import com.pridatia.TitaniumBackup.backupRestore.BackupArchives.ArchiveEntry;
import com.pridatia.TitaniumBackup.backupRestore.BackupArchives.CODEC;
import com.pridatia.TitaniumBackup.backupRestore.HighLevel;
import com.pridatia.TitaniumBackup.backupRestore.LowLevel;
import com.pridatia.TitaniumBackup.backupRestore.LowLevel.Digest;
import com.pridatia.TitaniumBackup.crypto.ArmoredFileHeader;
import com.pridatia.TitaniumBackup.crypto.AskPassphraseActivity;
import com.pridatia.TitaniumBackup.crypto.File_decrypt_to_FIFO;
import com.pridatia.TitaniumBackup.data.ApkPathInfo;
import com.pridatia.TitaniumBackup.data.MyAppInfo;
import com.pridatia.TitaniumBackup.journal.Journal;
import com.pridatia.TitaniumBackup.journal.JournalEntry;
import com.pridatia.TitaniumBackup.notification.NotifChannel;
import com.pridatia.TitaniumBackup.notification.NotifChannel_inApp;
import com.pridatia.TitaniumBackup.service.TaskRunnable;
import com.pridatia.TitaniumBackup.service.TestService;
import com.pridatia.TitaniumBackup.tools.MyArrayAdapter;
import com.pridatia.TitaniumBackup.tools.PackageInstaller;
import com.pridatia.TitaniumBackup.tools.Processes;
import com.pridatia.TitaniumBackup.tools.Processes.MyMode;
import com.pridatia.TitaniumBackup.tools.RootInvoker;
import com.pridatia.TitaniumBackup.tools.SafeRunnable;
import com.pridatia.TitaniumBackup.tools.SystemInfo;
import com.pridatia.TitaniumBackup.tools.ThreadAsker;
import com.pridatia.TitaniumBackup.tools.Vibrate;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.Vector;

/**
 * The activity's state is the scenario map shown as rows, plus whatever a previous instance kept
 * across a configuration change.
 */
public class BatchActivity extends ListActivity {
    /**
     * Maps each batch action to the apps it would act on. buildScenarios returns a LinkedHashMap,
     * so the map's iteration order is the row order. The map is written on the background thread
     * in buildBatch and read on the UI thread by the adapter.
     */
    private Map<BatchAction, ArrayList<MyAppInfo>> batchAction_to_list;
    /**
     * Set in onCreate from getLastNonConfigurationInstance, so it is null on a fresh start.
     * buildBatch reads it to skip the rebuild, and the posted runnable reads it to restore the
     * scroll position.
     */
    private WorkingState workingState = null;

    // ********************************************************************

    private static final class WorkingState {
        /**
         * Index of the first visible row when the state was saved; it is passed back to
         * setSelection once the new adapter is in place.
         */
        public int y;
        public Map<BatchAction, ArrayList<MyAppInfo>> batchAction_to_list;
    }

    // ********************************************************************

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Packs the already computed map and the scroll position, so that a rotation reuses the
        // scenarios instead of scanning every app's archives again.
        WorkingState workingState = new BatchActivity.WorkingState();
        workingState.batchAction_to_list = batchAction_to_list;
        workingState.y = getListView().getFirstVisiblePosition();
        return workingState;
    }

    // ********************************************************************

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the saved state (if any) from the previous instance of this
        // activity.
        workingState = (WorkingState) getLastNonConfigurationInstance();

        // Created on the UI thread, so runnables posted to it from the worker thread and from
        // batch tasks run there.
        final Handler mHandler = new Handler();

        // An indeterminate, non-cancelable dialog. It stays up until the runnable that buildBatch
        // posts sets the adapter and dismisses it.
        final ProgressDialog myProgressDialog = ProgressDialog.show(this, null,
                getString(R.string.calculating_scenarios), true);
        setTitle(getString(R.string.batch_backup_restore) + " - " + MainActivity.getFilterDescription());

        // Retrieve current list of apps
        final Vector<MyAppInfo> listElems;
        // The scenarios cover only the apps that pass the current main-screen filter. The filter's
        // description is also appended to the title just above.
        listElems = MainActivity.getListElems_filtered();

        // Build the batch scenarios in a separate thread
        new Thread() {
            @Override
            public void run() {
                // buildScenarios reads the archive list and properties of every app, so it runs on
                // this thread rather than the UI thread.
                buildBatch(listElems, mHandler, myProgressDialog);
            }
        }.start();
    }

    // ********************************************************************

    static public enum BatchAction {
        /**
         * buildScenarios inserts the actions in this order, so the rows appear in it. The two MOVE
         * actions are inserted only on Froyo or later. Every switch on this enum throws on an
         * unknown value, so a new constant needs a case in the adapter, doBatchAction and
         * getBatchActionDescriptionRes.
         */
        ACTION_VERIFY_ALL_BACKUPS,
        ACTION_BACKUP_ALL_USER_WITH_TERMINATE_RUNNING,
        ACTION_BACKUP_ALL_SYSTEM_WITH_TERMINATE_RUNNING,
        ACTION_BACKUP_ALL_USER_AND_SYSTEM_WITH_TERMINATE_RUNNING,
        ACTION_REFRESH_ALL_WITH_TERMINATE_RUNNING,
        ACTION_REFRESH_OUTDATED_WITH_TERMINATE_RUNNING,
        ACTION_REFRESH_UPDATED_WITH_TERMINATE_RUNNING,
        ACTION_BACKUP_NEW_USER_AND_REFRESH_UPDATED_WITH_TERMINATE_RUNNING,
        ACTION_RESTORE_MISSING,
        ACTION_RESTORE_MISSING_USER_PLUS_ALL_SYSTEM,
        ACTION_RESTORE_OLDER_THAN_BACKED_UP,
        ACTION_RESTORE_BACKED_UP,
        ACTION_MOVE_USER_APPS_TO_SD_CARD,
        ACTION_MOVE_USER_APPS_TO_INTERNAL,
        ACTION_INTEGRATE_SYSTEM_APP_UPDATES,
        ACTION_FREEZE_ALL_USER_AND_SYSTEM,
        ACTION_DEFROST_ALL_USER_AND_SYSTEM,
        ACTION_UNINSTALL_BACKED_UP_USER,
        ACTION_UNINSTALL_NON_BACKED_UP_USER,
        ACTION_UNINSTALL_ALL_USER,
        ACTION_UNINSTALL_ALL_USER_PLUS_SYSTEM,
        ACTION_DELETE_UNINSTALLED,
        ACTION_DELETE_ALL,
    }

    /**
     * Chosen in doBatchAction. Only ACTION_UNINSTALL_ALL_USER_PLUS_SYSTEM maps to
     * UNINSTALL_USER_OR_SYSTEM_APP, which sends existing system apps down the system-uninstall
     * path in doBatchUninstall.
     */
    static public enum UninstallMethod {
        UNINSTALL_USER_APP,
        UNINSTALL_USER_OR_SYSTEM_APP,
    }

    /**
     * Makes one pass over listElems and appends each app to every category list it matches, then
     * maps the actions to those lists. Several actions share one list object. For example,
     * backedUpApps serves verify, restore-all and delete-all, and allUserApps serves
     * backup-all-user, both moves and uninstall-all-user. A worker that removes items from one of
     * these lists therefore changes them all.
     */
    public static Map<BatchAction, ArrayList<MyAppInfo>> buildScenarios(Vector<MyAppInfo> listElems,
                                                                        int daysUntilBackupRefresh, FilterParameters filterParams) {
        ArrayList<MyAppInfo> allUserApps = new ArrayList<>();
        ArrayList<MyAppInfo> allSystemApps = new ArrayList<>();
        ArrayList<MyAppInfo> updatedSystemApps = new ArrayList<>();
        ArrayList<MyAppInfo> allUserAndSystemApps = new ArrayList<>();
        ArrayList<MyAppInfo> backedUpApps = new ArrayList<>();
        ArrayList<MyAppInfo> installedBackedUpApps = new ArrayList<>();
        ArrayList<MyAppInfo> installedBackedUpUserApps = new ArrayList<>();
        ArrayList<MyAppInfo> installedNonBackedUpUserApps = new ArrayList<>();
        ArrayList<MyAppInfo> uninstalledBackedUpApps = new ArrayList<>();
        ArrayList<MyAppInfo> outdatedBackedUpApps = new ArrayList<>();
        ArrayList<MyAppInfo> updatedBackedUpApps = new ArrayList<>();
        ArrayList<MyAppInfo> olderThanBackedUpApps = new ArrayList<>();
        ArrayList<MyAppInfo> newUserAndUpdatedApps = new ArrayList<>();
        ArrayList<MyAppInfo> allEnabledApps = new ArrayList<>();
        ArrayList<MyAppInfo> allDisabledApps = new ArrayList<>();
        ArrayList<MyAppInfo> missingApps = new ArrayList<>();
        ArrayList<MyAppInfo> missingUserPlusAllSystemApps = new ArrayList<>();

        // The current time is read once, so every app is aged against the same instant.
        long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();
        // The day count is cast to long before multiplying, so large settings cannot overflow int.
        // Example: 7 days gives 7 * 86,400,000 = 604,800,000 ms, while 30 days gives 2,592,000,000
        // ms, which is above the int maximum.
        long minInterval_inMillis = (long) daysUntilBackupRefresh * (long) (24 * 60 * 60 * 1000);

        // Compute information for all apps
        for (MyAppInfo myAppInfo : listElems) {
            // Part for installed packages
            if (myAppInfo.appExistsOrIsVirtual()) {
                // Apps that are installed or virtual count as present. Virtual ones still enter
                // the user and system lists, but the updated-system and freeze/defrost lists below
                // require appExists.
                allUserAndSystemApps.add(myAppInfo);

                if (!myAppInfo.isSystemApp()) {
                    allUserApps.add(myAppInfo);
                } else {
                    allSystemApps.add(myAppInfo);
                    // This list feeds ACTION_INTEGRATE_SYSTEM_APP_UPDATES, and it holds only
                    // system apps that really exist and are updated.
                    if (myAppInfo.appExists() && myAppInfo.isUpdatedSystemApp()) {
                        updatedSystemApps.add(myAppInfo);
                    }
                }

                // Every existing app falls into exactly one of the disabled (defrost) and enabled
                // (freeze) lists, according to its current disabled flag.
                if (myAppInfo.appExists()) {
                    if (myAppInfo.isAppDisabled()) {
                        allDisabledApps.add(myAppInfo);
                    } else {
                        allEnabledApps.add(myAppInfo);
                    }
                }
            }

            // Part for backups
            SortedMap<Calendar, ArchiveEntry> archiveFiles;
            // Returns the app's archives keyed by backup date, sorted. The lookup runs for every
            // app, installed or not, so uninstalled apps can still show up in backup-related
            // scenarios.
            archiveFiles = BackupArchives.getArchiveFilesForPackage(myAppInfo.packageName);

            // Newest backup date among the archives that match the filter's platform settings. A
            // null result means the app has no usable backup and goes to the else branch at the
            // end of the loop.
            Calendar lastBackupDate = MyFilterDialog.getLatestDateForPlatform(archiveFiles, filterParams);
            if (lastBackupDate != null) {
                backedUpApps.add(myAppInfo);

                if (myAppInfo.appExistsOrIsVirtual()) {
                    installedBackedUpApps.add(myAppInfo);
                    if (myAppInfo.isUserApp()) {
                        installedBackedUpUserApps.add(myAppInfo);
                    }
                    // An installed backup counts as outdated when its age is at least the
                    // interval. Example: with a 7-day setting, an 8-day-old backup is outdated and
                    // a 6-day-old one is not. With 0 days, every installed backed-up app
                    // qualifies.
                    if (currentTimeInMillis - lastBackupDate.getTimeInMillis() >= minInterval_inMillis) {
                        outdatedBackedUpApps.add(myAppInfo);
                    }
                } else {
                    uninstalledBackedUpApps.add(myAppInfo);
                }

                // The properties come from the newest matching archive, the same one the restore
                // workers use. When they are null, the version comparison and the missing-app
                // check below are both skipped.
                ArchiveEntry latestArchive = archiveFiles.get(lastBackupDate);
                Properties props = BackupArchives.getPropertiesForArchive(latestArchive);

                // Installed system apps with a backup join the missing-user-plus-all-system list
                // here. Apps that are not installed join it in the missing branch below.
                if (myAppInfo.appExistsOrIsVirtual() && myAppInfo.isSystemApp()) {
                    missingUserPlusAllSystemApps.add(myAppInfo);
                }

                if (props != null) {
                    if (myAppInfo.appExists()) {
                        // The archive's version code is compared with the installed one. Example:
                        // installed 120 against archived 110 puts the app in both
                        // updatedBackedUpApps and newUserAndUpdatedApps; installed 100 against 110
                        // puts it in olderThanBackedUpApps; equal codes put it in neither. With no
                        // stored code, no comparison is made.
                        String _archiveAppVersionCode = (String) props.get("app_version_code");
                        Integer integer;
                        if (_archiveAppVersionCode != null) {
                            integer = Integer.parseInt((String) props.get("app_version_code"));
                        } else {
                            integer = null;
                        }
                        if (integer != null) {
                            if (myAppInfo.pkgInfo.versionCode > integer) {
                                updatedBackedUpApps.add(myAppInfo);
                                newUserAndUpdatedApps.add(myAppInfo);
                            } else {
                                if (myAppInfo.pkgInfo.versionCode < integer)
                                    olderThanBackedUpApps.add(myAppInfo);
                            }
                        }
                    } else {
                        // The app is missing
                        if (!myAppInfo.appIsVirtual()) {
                            // Virtual apps are left out. A missing app is listed only when its
                            // latest matching archive has readable properties.
                            missingApps.add(myAppInfo);
                            missingUserPlusAllSystemApps.add(myAppInfo);
                        }
                    }
                }
            } else {
                // The app has no matching backup, so an installed user app counts as new. It joins
                // the backup-new scenario and the uninstall-non-backed-up scenario.
                if (myAppInfo.appExists() && myAppInfo.isUserApp()) {
                    newUserAndUpdatedApps.add(myAppInfo);
                    installedNonBackedUpUserApps.add(myAppInfo);
                }
            }
        }

        Map<BatchAction, ArrayList<MyAppInfo>> position_to_list;
        // Insertion order is kept, and it becomes the order of the rows in the list.
        position_to_list = new LinkedHashMap<>();
        position_to_list.put(BatchAction.ACTION_VERIFY_ALL_BACKUPS, backedUpApps);
        position_to_list.put(BatchAction.ACTION_BACKUP_ALL_USER_WITH_TERMINATE_RUNNING, allUserApps);
        position_to_list.put(BatchAction.ACTION_BACKUP_ALL_SYSTEM_WITH_TERMINATE_RUNNING, allSystemApps);
        position_to_list.put(BatchAction.ACTION_BACKUP_ALL_USER_AND_SYSTEM_WITH_TERMINATE_RUNNING,
                allUserAndSystemApps);
        position_to_list.put(BatchAction.ACTION_REFRESH_ALL_WITH_TERMINATE_RUNNING, installedBackedUpApps);
        position_to_list.put(BatchAction.ACTION_REFRESH_OUTDATED_WITH_TERMINATE_RUNNING, outdatedBackedUpApps);
        position_to_list.put(BatchAction.ACTION_REFRESH_UPDATED_WITH_TERMINATE_RUNNING, updatedBackedUpApps);
        position_to_list.put(BatchAction.ACTION_BACKUP_NEW_USER_AND_REFRESH_UPDATED_WITH_TERMINATE_RUNNING,
                newUserAndUpdatedApps);
        position_to_list.put(BatchAction.ACTION_RESTORE_MISSING, missingApps);
        position_to_list.put(BatchAction.ACTION_RESTORE_MISSING_USER_PLUS_ALL_SYSTEM, missingUserPlusAllSystemApps);
        position_to_list.put(BatchAction.ACTION_RESTORE_OLDER_THAN_BACKED_UP, olderThanBackedUpApps);
        position_to_list.put(BatchAction.ACTION_RESTORE_BACKED_UP, backedUpApps);
        // On older platforms the two move rows are simply absent. The adapter and doBatchAction
        // still have cases for them.
        if (MyAppInfo.isAtLeastFroyo()) {
            position_to_list.put(BatchAction.ACTION_MOVE_USER_APPS_TO_SD_CARD, allUserApps);
            position_to_list.put(BatchAction.ACTION_MOVE_USER_APPS_TO_INTERNAL, allUserApps);
        }
        position_to_list.put(BatchAction.ACTION_INTEGRATE_SYSTEM_APP_UPDATES, updatedSystemApps);
        position_to_list.put(BatchAction.ACTION_FREEZE_ALL_USER_AND_SYSTEM, allEnabledApps);
        position_to_list.put(BatchAction.ACTION_DEFROST_ALL_USER_AND_SYSTEM, allDisabledApps);
        position_to_list.put(BatchAction.ACTION_UNINSTALL_BACKED_UP_USER, installedBackedUpUserApps);
        position_to_list.put(BatchAction.ACTION_UNINSTALL_NON_BACKED_UP_USER, installedNonBackedUpUserApps);
        position_to_list.put(BatchAction.ACTION_UNINSTALL_ALL_USER, allUserApps);
        position_to_list.put(BatchAction.ACTION_UNINSTALL_ALL_USER_PLUS_SYSTEM, allUserAndSystemApps);
        position_to_list.put(BatchAction.ACTION_DELETE_UNINSTALLED, uninstalledBackedUpApps);
        position_to_list.put(BatchAction.ACTION_DELETE_ALL, backedUpApps);

        return position_to_list;
    }

    // ********************************************************************

    private void buildBatch(final Vector<MyAppInfo> listElems, final Handler mHandler,
                            final ProgressDialog myProgressDialog) {
        // This setting is also formatted into the row text and the dialog title of the
        // outdated-refresh action, and the anonymous classes below capture it.
        int daysUntilBackupRefresh;
        daysUntilBackupRefresh = SettingsActivity
                .getPref_minBackupAgeForRefresh(PreferenceManager.getDefaultSharedPreferences(this));

        // Reusing the retained map lets a rotation skip the archive scan. listElems is then
        // unused.
        if (workingState != null && workingState.batchAction_to_list != null) {
            batchAction_to_list = workingState.batchAction_to_list;
        } else {
            batchAction_to_list = buildScenarios(listElems, daysUntilBackupRefresh,
                    MainActivity.currentFilterParams);
        }

        // The adapter is built inside a runnable posted to the UI thread. myProgressDialog is
        // dismissed only after the list is populated.
        mHandler.post(new SafeRunnable() {
            @Override
            public void safeRun() {
                // A snapshot of the map's keys in insertion order, used as the adapter's items, so
                // row positions follow buildScenarios.
                final Vector<BatchAction> listGaga = new Vector<>(batchAction_to_list.keySet());
                // Only the GUI thread gets to set the adapter!

                ArrayAdapter<BatchAction> theAdapter = new MyArrayAdapter<BatchAction>(BatchActivity.this,
                        R.layout.batchrow, listGaga) {
                    @Override
                    public View myGetView(int position, View v, ViewGroup parent) {
                        final BatchAction batchAction;
                        final ArrayList<MyAppInfo> listToUse;
                        // Binds one row: the action's description, the number of apps in its
                        // scenario, and a button that opens the confirmation dialog.
                        batchAction = getItem(position);
                        TextView tt = (TextView) v.findViewById(R.id.toptext);
                        TextView rt = (TextView) v.findViewById(R.id.righttext);
                        Button button = (Button) v.findViewById(R.id.batch_action_button);

                        // Every item comes from the map's own key set, so this lookup finds the
                        // scenario list that the row's count and dialog use.
                        listToUse = batchAction_to_list.get(batchAction);
                        assert listToUse != null;

                        // Every group sets the same white texts and the app count. Only the
                        // button's text color differs per category. The outdated-refresh label
                        // also takes daysUntilBackupRefresh as a format argument for its day
                        // count.
                        switch (batchAction) {
                            case ACTION_VERIFY_ALL_BACKUPS:
                                tt.setText(getBatchActionDescriptionRes(batchAction));
                                tt.setTextColor(Color.WHITE);
                                rt.setText(Integer.toString(listToUse.size()));
                                rt.setTextColor(Color.WHITE);
                                button.setTextColor(Color.GREEN);
                                break;
                            case ACTION_BACKUP_ALL_USER_WITH_TERMINATE_RUNNING:
                            case ACTION_BACKUP_ALL_SYSTEM_WITH_TERMINATE_RUNNING:
                            case ACTION_BACKUP_ALL_USER_AND_SYSTEM_WITH_TERMINATE_RUNNING:
                            case ACTION_REFRESH_ALL_WITH_TERMINATE_RUNNING:
                            case ACTION_REFRESH_UPDATED_WITH_TERMINATE_RUNNING:
                            case ACTION_BACKUP_NEW_USER_AND_REFRESH_UPDATED_WITH_TERMINATE_RUNNING:
                                tt.setText(getBatchActionDescriptionRes(batchAction));
                                tt.setTextColor(Color.WHITE);
                                rt.setText(Integer.toString(listToUse.size()));
                                rt.setTextColor(Color.WHITE);
                                button.setTextColor(Color.BLACK);
                                break;
                            case ACTION_REFRESH_OUTDATED_WITH_TERMINATE_RUNNING:
                                tt.setText(getString(getBatchActionDescriptionRes(batchAction),
                                        daysUntilBackupRefresh));
                                tt.setTextColor(Color.WHITE);
                                rt.setText(Integer.toString(listToUse.size()));
                                rt.setTextColor(Color.WHITE);
                                button.setTextColor(Color.BLACK);
                                break;
                            case ACTION_RESTORE_MISSING:
                            case ACTION_RESTORE_MISSING_USER_PLUS_ALL_SYSTEM:
                            case ACTION_RESTORE_OLDER_THAN_BACKED_UP:
                            case ACTION_RESTORE_BACKED_UP:
                                tt.setText(getBatchActionDescriptionRes(batchAction));
                                tt.setTextColor(Color.WHITE);
                                rt.setText(Integer.toString(listToUse.size()));
                                rt.setTextColor(Color.WHITE);
                                button.setTextColor(Color.BLUE);
                                break;
                            case ACTION_MOVE_USER_APPS_TO_SD_CARD:
                            case ACTION_MOVE_USER_APPS_TO_INTERNAL:
                            case ACTION_INTEGRATE_SYSTEM_APP_UPDATES:
                                tt.setText(getBatchActionDescriptionRes(batchAction));
                                tt.setTextColor(Color.WHITE);
                                rt.setText(Integer.toString(listToUse.size()));
                                rt.setTextColor(Color.WHITE);
                                button.setTextColor(Color.rgb(0x00, 0xA0, 0xA0));
                                break;
                            case ACTION_FREEZE_ALL_USER_AND_SYSTEM:
                            case ACTION_DEFROST_ALL_USER_AND_SYSTEM:
                                tt.setText(getBatchActionDescriptionRes(batchAction));
                                tt.setTextColor(Color.WHITE);
                                rt.setText(Integer.toString(listToUse.size()));
                                rt.setTextColor(Color.WHITE);
                                button.setTextColor(Color.rgb(0x00, 0x00, 0x80));
                                break;
                            case ACTION_UNINSTALL_BACKED_UP_USER:
                            case ACTION_UNINSTALL_NON_BACKED_UP_USER:
                            case ACTION_UNINSTALL_ALL_USER:
                            case ACTION_UNINSTALL_ALL_USER_PLUS_SYSTEM:
                                tt.setText(getBatchActionDescriptionRes(batchAction));
                                tt.setTextColor(Color.WHITE);
                                rt.setText(Integer.toString(listToUse.size()));
                                rt.setTextColor(Color.WHITE);
                                button.setTextColor(Color.YELLOW);
                                break;
                            case ACTION_DELETE_UNINSTALLED:
                            case ACTION_DELETE_ALL:
                                tt.setText(getBatchActionDescriptionRes(batchAction));
                                tt.setTextColor(Color.WHITE);
                                rt.setText(Integer.toString(listToUse.size()));
                                rt.setTextColor(Color.WHITE);
                                button.setTextColor(Color.RED);
                                break;
                            default:
                                // Reached only by a constant that has no case here. The row fails
                                // loudly instead of showing nothing.
                                throw new RuntimeException();
                        }

                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View _v) {

                                // Close the activity for unrecognized signatures once the data dir
                                // is at least two days old
                                File myDataDir = new File(SystemInfo.getMyDataDir(BatchActivity.this));
                                // The hashCode of the first signature in this app's own package
                                // info is compared with three fixed values. If none matches, the
                                // existing rule about the data directory's age decides whether the
                                // activity finishes instead of opening the dialog.
                                int tmp = MainActivity.getSelfInfo(BatchActivity.this, PackageManager.GET_SIGNATURES)
                                        .signatures[0].hashCode();
                                if (tmp != -1870382947 && tmp != 659768149 && tmp != 1041720540) {
                                    // The age is measured from the data directory's last-modified
                                    // time. The limit is 1000*60*60*24*2 = 172,800,000 ms, which
                                    // still fits in an int.
                                    if ((System.currentTimeMillis()
                                            - myDataDir.lastModified()) >= (1000 * 60 * 60 * 24 * 2)) {
                                        BatchActivity.this.finish();
                                        return;
                                    }
                                }

                                String titleText;

                                // The dialog title is built the same way as the row text; only the
                                // outdated-refresh action needs the day-count argument.
                                switch (batchAction) {
                                    case ACTION_REFRESH_OUTDATED_WITH_TERMINATE_RUNNING:
                                        titleText = getString(getBatchActionDescriptionRes(batchAction),
                                                daysUntilBackupRefresh);
                                        break;
                                    default:
                                        titleText = getString(getBatchActionDescriptionRes(batchAction));
                                        break;
                                }

                                final boolean canDoAppOrDataAlone;

                                // Only the four restore actions let the user choose app alone or
                                // data alone. The includeApp and includeData flags come back
                                // through the runnable.
                                if (batchAction == BatchAction.ACTION_RESTORE_MISSING
                                        || batchAction == BatchAction.ACTION_RESTORE_MISSING_USER_PLUS_ALL_SYSTEM
                                        || batchAction == BatchAction.ACTION_RESTORE_OLDER_THAN_BACKED_UP
                                        || batchAction == BatchAction.ACTION_RESTORE_BACKED_UP) {
                                    canDoAppOrDataAlone = true;
                                } else {
                                    canDoAppOrDataAlone = false;
                                }

                                final boolean setAvailable;
                                // This flag is true for the seven backup and refresh actions,
                                // which are exactly those that doBatchAction routes to
                                // doBatchBackup. It is false for all the others.
                                setAvailable = batchAction == BatchAction.ACTION_BACKUP_ALL_USER_WITH_TERMINATE_RUNNING
                                        || batchAction == BatchAction.ACTION_BACKUP_ALL_SYSTEM_WITH_TERMINATE_RUNNING
                                        || batchAction == BatchAction.ACTION_BACKUP_ALL_USER_AND_SYSTEM_WITH_TERMINATE_RUNNING
                                        || batchAction == BatchAction.ACTION_REFRESH_ALL_WITH_TERMINATE_RUNNING
                                        || batchAction == BatchAction.ACTION_REFRESH_OUTDATED_WITH_TERMINATE_RUNNING
                                        || batchAction == BatchAction.ACTION_REFRESH_UPDATED_WITH_TERMINATE_RUNNING
                                        || batchAction == BatchAction.ACTION_BACKUP_NEW_USER_AND_REFRESH_UPDATED_WITH_TERMINATE_RUNNING;
                                MyBatchConfirmDialog.RunnableForApps runnable;
                                // The dialog calls this with the list of apps it passes back, the
                                // include flags and the process-handling mode chosen by the user.
                                runnable = new MyBatchConfirmDialog.RunnableForApps() {
                                    @Override
                                    public void run(final ArrayList<MyAppInfo> filteredBatchList,
                                                    final boolean includeApp, final boolean includeData,
                                                    final MyMode mode) {

                                        // Both normal completion and user interruption end by
                                        // finishing this activity. finish() then sets result code
                                        // 2.
                                        final Runnable onActionFinished = new SafeRunnable() {
                                            @Override
                                            public void safeRun() {
                                                BatchActivity.this.finish();
                                            }
                                        };
                                        // The same runnable serves both outcomes, so a worker's
                                        // choice between them has no effect here.
                                        final Runnable onActionInterrupted = onActionFinished;

                                        final SharedPreferences prefs;
                                        prefs = PreferenceManager.getDefaultSharedPreferences(BatchActivity.this);

                                        final NotifChannel notifChannel;
                                        notifChannel = new NotifChannel_inApp(BatchActivity.this);

                                        // TestService runs the TaskRunnable. When runTask returns
                                        // false, nothing is run and the user is only told that an
                                        // operation is already in progress.
                                        TestService testService = new TestService(mHandler);
                                        boolean started = testService.runTask(new TaskRunnable() {
                                            @Override
                                            public void run() {
                                                // The TaskRunnable's own mHandler and notifChannel
                                                // fields are passed here, not this method's locals.
                                                // The local in-app channel is used only for the
                                                // already-in-progress message.
                                                doBatchAction(batchAction, mode, filteredBatchList,
                                                        includeApp, includeData, onActionFinished,
                                                        onActionInterrupted, this.mHandler, this.notifChannel,
                                                        prefs, BatchActivity.this);
                                            }
                                        });
                                        if (!started) {
                                            notifChannel.notify_message(
                                                    BatchActivity.this
                                                            .getString(R.string.an_operation_is_already_in_progress));
                                        }
                                    }
                                };

                                MyBatchConfirmDialog dialog;
                                dialog = new MyBatchConfirmDialog(listToUse, titleText,
                                        getString(R.string.run_the_batch_operation), canDoAppOrDataAlone,
                                        setAvailable, BatchActivity.this, runnable);
                                dialog.show();
                            }
                        });
                        return v;
                    }
                };

                // Only the UI thread sets the adapter, which is why this whole block is posted to
                // mHandler.
                getListView().setAdapter(theAdapter);

                // The restored scroll position is applied only after a configuration change.
                if (workingState != null) {
                    getListView().setSelection(workingState.y);
                }
                // Kill the process bar
                myProgressDialog.dismiss();
            }
        });
    }

    // ********************************************************************

    public static void doBatchAction(final BatchAction batchAction, final MyMode mode,
                                     final ArrayList<MyAppInfo> filteredBatchList, final boolean includeApp,
                                     final boolean includeData, final Runnable onActionFinished, final Runnable onActionInterrupted,
                                     final Handler mHandler, final NotifChannel notifChannel,
                                     final SharedPreferences prefs, final Activity context) {
        // Dispatches the action to its worker. The method is public and static, and everything it
        // needs is passed in: the Activity supplies strings and dialogs, and the handler is used
        // to post UI work. An unknown action throws.
        switch (batchAction) {
            case ACTION_VERIFY_ALL_BACKUPS:
                doBatchVerify(filteredBatchList, mHandler, notifChannel, prefs, context);
                break;
            case ACTION_BACKUP_ALL_USER_WITH_TERMINATE_RUNNING:
            case ACTION_BACKUP_ALL_SYSTEM_WITH_TERMINATE_RUNNING:
            case ACTION_BACKUP_ALL_USER_AND_SYSTEM_WITH_TERMINATE_RUNNING:
            case ACTION_REFRESH_ALL_WITH_TERMINATE_RUNNING:
            case ACTION_REFRESH_UPDATED_WITH_TERMINATE_RUNNING:
            case ACTION_BACKUP_NEW_USER_AND_REFRESH_UPDATED_WITH_TERMINATE_RUNNING:
            case ACTION_REFRESH_OUTDATED_WITH_TERMINATE_RUNNING:
                doBatchBackup(filteredBatchList, mode, onActionFinished, onActionInterrupted, mHandler,
                        notifChannel, context, prefs);
                break;
            case ACTION_RESTORE_MISSING:
            case ACTION_RESTORE_MISSING_USER_PLUS_ALL_SYSTEM:
            case ACTION_RESTORE_OLDER_THAN_BACKED_UP:
            case ACTION_RESTORE_BACKED_UP:
                doBatchRestore(filteredBatchList, includeApp, includeData, onActionFinished,
                        onActionInterrupted, mHandler, notifChannel, context, prefs);
                break;
            case ACTION_MOVE_USER_APPS_TO_SD_CARD:
            case ACTION_MOVE_USER_APPS_TO_INTERNAL:
                // One worker serves both move directions; the boolean is true only for moving to
                // the SD card.
                doBatchMoveToFromSD(filteredBatchList,
                        batchAction == BatchAction.ACTION_MOVE_USER_APPS_TO_SD_CARD, onActionFinished,
                        onActionInterrupted, mHandler, notifChannel, context, prefs);
                break;
            case ACTION_INTEGRATE_SYSTEM_APP_UPDATES:
                doBatchIntegrate(filteredBatchList, onActionFinished, onActionInterrupted, mHandler,
                        notifChannel, context, prefs);
                break;
            case ACTION_FREEZE_ALL_USER_AND_SYSTEM:
            case ACTION_DEFROST_ALL_USER_AND_SYSTEM:
                // One worker serves both freeze and defrost; the boolean is true only for freeze.
                doBatchFreezeDefrost(filteredBatchList,
                        batchAction == BatchAction.ACTION_FREEZE_ALL_USER_AND_SYSTEM, onActionFinished,
                        onActionInterrupted, mHandler, notifChannel, context, prefs);
                break;
            case ACTION_UNINSTALL_BACKED_UP_USER:
            case ACTION_UNINSTALL_NON_BACKED_UP_USER:
            case ACTION_UNINSTALL_ALL_USER:
            case ACTION_UNINSTALL_ALL_USER_PLUS_SYSTEM:
                // Only the all-user-plus-system action lets system apps be uninstalled. The other
                // three uninstall actions use the user-app path.
                doBatchUninstall(filteredBatchList,
                        batchAction == BatchAction.ACTION_UNINSTALL_ALL_USER_PLUS_SYSTEM
                                ? UninstallMethod.UNINSTALL_USER_OR_SYSTEM_APP
                                : UninstallMethod.UNINSTALL_USER_APP,
                        onActionFinished, onActionInterrupted, mHandler, notifChannel, context, prefs);
                break;
            case ACTION_DELETE_UNINSTALLED:
            case ACTION_DELETE_ALL:
                // The delete worker takes no handler and no interrupt callback, and it passes no
                // cancel listener to its progress notification, so it runs to the end once
                // started.
                doBatchDelete(filteredBatchList, onActionFinished, notifChannel, context);
                break;
            default:
                throw new RuntimeException();
        }
    }

    // ******************************************************************************
    // different actions
    // ******************************************************************************

    public static void doBatchVerify(final ArrayList<MyAppInfo> backedUpApps, final Handler mHandler,
                                     final NotifChannel notifChannel, final SharedPreferences prefs, final Activity context) {
        // The journal collects a start entry, one entry per failing archive file, and a final
        // entry with the error count. It is committed and opened for viewing when the run ends or
        // is interrupted.
        final Journal journal = new Journal();
        journal.addEntry(new JournalEntry(4,
                context.getString(R.string.batch_verification_started),
                new SimpleDateFormat().format(new Date())));

        // The ThreadAsker's cancel listener is attached to the progress notification. The loop
        // polls is_askToEnd between apps.
        final ThreadAsker threadAsker = new ThreadAsker();

        // The progress maximum is the number of apps, and progress advances once per app however
        // many archives that app has.
        notifChannel.notify_startProgress(context.getString(R.string.please_wait), backedUpApps.size(),
                threadAsker.getCancelListener(), context);

        // A non-pro build stops here after the progress has been started. abortWithMessage closes
        // it, shows the dialog and posts the aborted message.
        if (!MainActivity.IS_PRO_VERSION) {
            Vibrate.vibrateShort(context);
            abortWithMessage(R.string.backup_verification_not_possible,
                    R.string.backup_verification_needs_hypershell, R.string.batch_verification_aborted,
                    mHandler, notifChannel, context);
            return;
        }

        // An anonymous Runnable that is run at once on the calling thread, so the whole
        // verification happens synchronously inside this call.
        new Runnable() {
            private int progress = 0;

            @Override
            public void run() {
                notifChannel.notify_updateProgress(null,
                        context.getString(R.string.reloading_list_of_backups), progress);
                // The cache is cleared before the loop, so each app's archive list is read again
                // from storage instead of reusing earlier results.
                BackupArchives.invalidateCache();
                int nbrErrors = 0;
                for (MyAppInfo appInfo : backedUpApps) {
                    // Cancellation is checked only before each app, so all archives of the current
                    // app are finished before the request is honored.
                    if (threadAsker.is_askToEnd()) {
                        final String endMessage = context
                                .getString(R.string.batch_verification_interrupted_by_user);
                        notifChannel.notify_closeProgress();
                        journal.addEntry(new JournalEntry(6, endMessage));
                        journal.commitAndView(context);
                        notifChannel.notify_finish(endMessage, JournalViewActivity.class);
                        return;
                    }
                    SortedMap<Calendar, ArchiveEntry> existingArchives;
                    existingArchives = BackupArchives.getArchiveFilesForPackage(appInfo.packageName);

                    // If more than one backup archive has the same ".apk" file, then
                    // one shall count it only once.

                    Set<String> already_matched_apk_md5;
                    // A set of reference md5 values already confirmed for this app. Example: if
                    // three archives hold the same apk, only the first one is hashed and the other
                    // two count as good.
                    already_matched_apk_md5 = new HashSet<>();

                    int backupCounter = 0;
                    // Archives are visited in date order; backupCounter drives the "backup X of Y"
                    // text in the notification.
                    for (Calendar cal : existingArchives.keySet()) {
                        ArchiveEntry entry = existingArchives.get(cal);
                        notifChannel.notify_updateProgress(context.getString(R.string.Verifying),
                                appInfo.appGuiLabel + "\n" + context.getString(R.string.backup_X_of_Y,
                                        ++backupCounter, existingArchives.size()),
                                progress);
                        File dataBackupFile = entry.getDataArchiveFile();
                        File appBackupFile = BackupArchives.getAppBackupFile(appInfo.packageName, entry);

                        Properties props = BackupArchives.getPropertiesForArchive(entry);
                        String guiLabel;
                        if (props != null) {
                            // The label stored in the archive is preferred. It is shown in the
                            // passphrase prompt and in the journal entries, and it falls back to
                            // the current label when the archive has no properties.
                            guiLabel = (String) props.get("app_gui_label");
                        } else {
                            guiLabel = appInfo.appGuiLabel;
                        }

                        boolean success_data;
                        success_data = false;

                        CODEC dataCodec = entry.getDataCodec();
                        assert dataCodec != null;

                        // The data archive is tested only when it exists, is non-empty and uses a
                        // supported codec. Otherwise success_data stays false and an error entry
                        // is logged below.
                        if (dataBackupFile.isFile() && dataBackupFile.length() > 0
                                && MainActivity.isCodecSupported(dataCodec)) {
                            try {
                                File sourceFile;
                                File_decrypt_to_FIFO cryptoFIFO;

                                sourceFile = dataBackupFile;
                                cryptoFIFO = null;

                                ArmoredFileHeader armoredHeader;
                                // A readable armored header means the archive is encrypted. A
                                // valid passphrase is obtained, the archive is decrypted into a
                                // FIFO, and the shell pipeline reads that FIFO instead of the
                                // file.
                                armoredHeader = ArmoredFileHeader.read(sourceFile);
                                if (armoredHeader != null) {
                                    String passphrase;
                                    passphrase = AskPassphraseActivity.getValidPassphraseFor(armoredHeader,
                                            guiLabel, context);
                                    cryptoFIFO = new File_decrypt_to_FIFO(sourceFile, armoredHeader,
                                            passphrase, context);
                                    sourceFile = cryptoFIFO.getFIFO();
                                }

                                RootInvoker rootInvoker;
                                // Runs cat, the codec's unpack command and tar -t through the
                                // bundled busybox with root. The data archive passes only when the
                                // command returns 0 and tar lists at least one entry.
                                rootInvoker = new RootInvoker(MainActivity.BUSYBOX_EXECUTABLE + " cat \""
                                        + sourceFile.getAbsolutePath() + "\" | "
                                        + MainActivity.BUSYBOX_EXECUTABLE + " "
                                        + BackupArchives.PARAMS.get(dataCodec).UNPACK() + " | "
                                        + MainActivity.BUSYBOX_EXECUTABLE + " tar -t");
                                int nbrLines;
                                nbrLines = 0;
                                // All output is drained before waitFor, and the decryptor is
                                // awaited after the pipeline, because the lines are only counted,
                                // not kept.
                                while (rootInvoker.getStdout().readLine() != null) {
                                    nbrLines++;
                                }
                                int result;
                                result = rootInvoker.waitFor();
                                if (cryptoFIFO != null) {
                                    cryptoFIFO.waitFor();
                                }
                                success_data = (result == 0) && (nbrLines > 0);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        if (!success_data) {
                            String prefix;
                            // An unsupported codec gets a message that names it; any other failure
                            // gets the generic one. Both messages end with the archive's date in
                            // brackets.
                            if (!MainActivity.isCodecSupported(dataCodec)) {
                                prefix = context.getString(R.string.unsupported_X_compression_in_data_backup,
                                        dataCodec);
                            } else {
                                prefix = context.getString(R.string.error_with_data_backup);
                            }
                            String entryText = prefix + " " + "["
                                    + new SimpleDateFormat().format(cal.getTime()) + "]";

                            journal.addEntry(new JournalEntry(6, guiLabel,
                                    entryText));
                            nbrErrors += 1;
                        }

                        // A null app file means this archive entry has no apk, so only its data is
                        // checked and no app error can be counted.
                        if (appBackupFile != null) {
                            boolean success_app;
                            success_app = false;

                            CODEC appCodec;
                            appCodec = ArchiveEntry.getCodecForAppArchiveFile(appBackupFile.getName());
                            assert appCodec != null;
                            if (appBackupFile.isFile() && appBackupFile.length() > 0
                                    && MainActivity.isCodecSupported(appCodec)) {
                                try {
                                    String reference_md5;
                                    // The reference md5 comes from the archive's properties. With
                                    // no properties it is null, no computed digest can equal it,
                                    // and the app archive is reported as an error.
                                    reference_md5 = props != null ? props.getProperty("app_apk_md5") : null;
                                    if (already_matched_apk_md5.contains(reference_md5)) {
                                        success_app = true;
                                    } else {
                                        RootInvoker rootInvoker;
                                        rootInvoker = new RootInvoker(
                                                MainActivity.BUSYBOX_EXECUTABLE + " cat \""
                                                        + appBackupFile.getAbsolutePath() + "\" | "
                                                        + MainActivity.BUSYBOX_EXECUTABLE + " "
                                                        + BackupArchives.PARAMS.get(appCodec).UNPACK() + " | "
                                                        + MainActivity.BUSYBOX_EXECUTABLE + " md5sum");
                                        String theLine;
                                        theLine = rootInvoker.getStdout().readLine();
                                        if (rootInvoker.waitFor() == 0 && theLine != null) {
                                            String md5sum;
                                            // md5sum prints the 32 hex digits of the digest first,
                                            // so the first 32 characters are compared with the
                                            // stored reference.
                                            md5sum = theLine.substring(0, 32);
                                            success_app = (md5sum.equals(reference_md5));
                                            if (success_app) {
                                                already_matched_apk_md5.add(reference_md5);
                                            }
                                        }
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (!success_app) {
                                String prefix;
                                if (!MainActivity.isCodecSupported(appCodec)) {
                                    prefix = context
                                            .getString(R.string.unsupported_X_compression_in_app_backup,
                                                    appCodec);
                                } else {
                                    prefix = context.getString(R.string.error_with_app_backup);
                                }
                                String entryText = prefix + " "
                                        + "[" + new SimpleDateFormat().format(cal.getTime()) + "]";
                                journal.addEntry(
                                        new JournalEntry(6, guiLabel,
                                                entryText));
                                nbrErrors += 1;
                            }
                        }
                    }
                    // Progress counts apps, not archives, matching the maximum set in
                    // notify_startProgress.
                    progress++;
                }
                // The closing message joins the finished text and the error count. The journal is
                // committed and shown, and the notification points to the journal view.
                String endMessage_part1 = context.getString(R.string.batch_verification_finished);
                String endMessage_part2 = context.getString(R.string.X_errors_found, nbrErrors);
                notifChannel.notify_closeProgress();
                journal.addEntry(new JournalEntry(4, endMessage_part1,
                        endMessage_part2));
                journal.commitAndView(context);
                notifChannel.notify_finish(endMessage_part1 + " - " + endMessage_part2,
                        JournalViewActivity.class);
            }
        }.run();
    }

    // ************************************************************************

    private static void abortWithMessage(final int theTitle, final int theMessage, int theAbortMessage,
                                         Handler mHandler, final NotifChannel notifChannel, final Activity context) {
        // The dialog is built on the calling thread but shown through a post to mHandler, so
        // show() runs on the handler's thread. The progress is then closed and an abort message is
        // posted with no activity to open.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(theTitle);
        builder.setMessage(theMessage);
        builder.setPositiveButton(R.string.ok, null);
        mHandler.post(new SafeRunnable() {
            @Override
            public void safeRun() {
                builder.show();
            }
        });
        notifChannel.notify_closeProgress();
        notifChannel.notify_finish(context.getString(theAbortMessage), null);
    }

    // ************************************************************************

    private static void doBatchDelete(final ArrayList<MyAppInfo> allUserApps, final Runnable onActionFinished,
                                      final NotifChannel notifChannel, final Context context) {
        // The progress is indeterminate (-1) and has no cancel listener.
        notifChannel.notify_startProgress(context.getString(R.string.please_wait), -1, null, context);
        for (MyAppInfo appInfo : allUserApps) {
            Map<Calendar, ArchiveEntry> allArchives;
            allArchives = BackupArchives.getArchiveFilesForPackage(appInfo.packageName);
            ArrayList<ArchiveEntry> copy_of_archiveList;
            // A copy of the values is iterated, so the loop does not depend on the map staying
            // unchanged while archives are deleted.
            copy_of_archiveList = new ArrayList<>(allArchives.values());
            for (ArchiveEntry entry : copy_of_archiveList) {
                // Only archives that match the current platform filter are deleted; other archives
                // of the same app are kept.
                if (MyFilterDialog.archiveEntryMatchesPlatform(entry, MainActivity.currentFilterParams)) {
                    BackupArchives.deleteArchive(appInfo, entry);
                }
            }
        }
        // The count in the message is the number of apps, not the number of archives deleted.
        notifChannel.notify_finish(
                context.getString(R.string.finished_deleting_backups_for_X_apps, allUserApps.size()), null);

        onActionFinished.run();
    }

    // ************************************************************************

    private static void doBatchUninstall(final ArrayList<MyAppInfo> allUserApps,
                                         final UninstallMethod method, final Runnable onActionFinished,
                                         final Runnable onActionInterrupted, final Handler mHandler, final NotifChannel notifChannel,
                                         final Activity theActivity, final SharedPreferences prefs) {
        final ThreadAsker threadAsker = new ThreadAsker();

        notifChannel.notify_startProgress(theActivity.getString(R.string.please_wait), allUserApps.size(),
                threadAsker.getCancelListener(), theActivity);

        // Each call handles one app taken from the end of the list. The completion callback calls
        // run again through o. The loop ends when the list is empty or cancellation is asked, so
        // the list handed in is emptied in reverse order.
        new Runnable() {
            private int progress = 0;

            @Override
            public void run() {
                // An empty list at the start finishes right away. Either way, this check is how
                // the chain ends after the last app.
                if (allUserApps.isEmpty()) {
                    notifChannel.notify_closeProgress();
                    notifChannel.notify_finish(theActivity.getString(R.string.batch_uninstall_finished),
                            null);
                    onActionFinished.run();
                    return;
                }

                // Cancellation is checked before each app is taken, so the app being uninstalled
                // is finished first.
                if (threadAsker.is_askToEnd()) {
                    notifChannel.notify_finish(
                            theActivity.getString(R.string.batch_uninstall_interrupted_by_user), null);
                    onActionInterrupted.run();
                    return;
                }

                final MyAppInfo appInfo;
                appInfo = allUserApps.remove(allUserApps.size() - 1);
                notifChannel.notify_updateProgress(theActivity.getString(R.string.uninstalling),
                        appInfo.appGuiLabel, progress++);
                // The callbacks run later, so this reference to the outer Runnable lets them
                // resume the loop.
                final Runnable o = this;
                Runnable onUninstallComplete;
                onUninstallComplete = new Runnable() {
                    @Override
                    public void run() {
                        PackageManager packageManager;
                        packageManager = theActivity.getPackageManager();
                        // Reloads the app's package state after the uninstall, so the shared
                        // MyAppInfo reflects the removal before the next app starts.
                        appInfo.loadPackageInfo_justUninstalled();
                        appInfo.loadExtendedAppInfo(packageManager, null, theActivity);
                        o.run();
                    }
                };

                // A user uninstall is used unless the method allows system apps and this app is an
                // existing system app. In that case doUninstallSystemApp is used and the method
                // returns, so doUninstallUserApp is skipped.
                switch (method) {
                    case UNINSTALL_USER_APP:
                        break;
                    case UNINSTALL_USER_OR_SYSTEM_APP:
                        if (appInfo.appExists() && appInfo.isSystemApp()) {
                            LowLevel.doUninstallSystemApp(appInfo, onUninstallComplete, prefs);
                            return;
                        }
                        break;
                    default:
                        throw new RuntimeException();
                }
                LowLevel.doUninstallUserApp(appInfo, false, onUninstallComplete, prefs);
            }
        }.run();
    }

    // ************************************************************************

    private static void doBatchIntegrate(final ArrayList<MyAppInfo> allUserApps,
                                         final Runnable onActionFinished, final Runnable onActionInterrupted, final Handler mHandler,
                                         final NotifChannel notifChannel, final Activity theActivity, final SharedPreferences prefs) {
        final ThreadAsker threadAsker = new ThreadAsker();

        notifChannel.notify_startProgress(theActivity.getString(R.string.please_wait), allUserApps.size(),
                threadAsker.getCancelListener(), theActivity);

        // A non-pro build aborts after the progress has been started. abortWithMessage closes the
        // progress and shows the dialog.
        if (!MainActivity.IS_PRO_VERSION) {
            Vibrate.vibrateShort(theActivity);
            abortWithMessage(R.string.integrate_system_app_updates,
                    R.string.feature_only_in_donate_version, R.string.batch_integration_aborted, mHandler,
                    notifChannel, theActivity);
            return;
        }

        // Same one-app-per-call chain as the uninstall worker, consuming the list from its end.
        new Runnable() {
            private int progress = 0;

            @Override
            public void run() {
                if (allUserApps.isEmpty()) {
                    notifChannel.notify_closeProgress();
                    notifChannel.notify_finish(theActivity.getString(R.string.batch_integration_finished),
                            null);
                    onActionFinished.run();
                    return;
                }

                if (threadAsker.is_askToEnd()) {
                    notifChannel.notify_finish(
                            theActivity.getString(R.string.batch_integration_interrupted_by_user), null);
                    onActionInterrupted.run();
                    return;
                }

                MyAppInfo appInfo;
                appInfo = allUserApps.remove(allUserApps.size() - 1);
                notifChannel.notify_updateProgress(theActivity.getString(R.string.integrating),
                        appInfo.appGuiLabel, progress++);
                final Runnable o = this;
                Runnable onIntegrationComplete;
                onIntegrationComplete = new Runnable() {
                    @Override
                    public void run() {
                        o.run();
                    }
                };

                // The callback only calls run again, so the next app starts after this integration
                // reports completion.
                LowLevel.doIntegrateSystemApp(appInfo, onIntegrationComplete, theActivity, prefs);
            }
        }.run();
    }

    // ************************************************************************

    private static void doBatchMoveToFromSD(final ArrayList<MyAppInfo> allUserApps, final boolean toSdCard,
                                            final Runnable onActionFinished, final Runnable onActionInterrupted, final Handler mHandler,
                                            final NotifChannel notifChannel, final Activity theActivity, final SharedPreferences prefs) {
        final ThreadAsker threadAsker = new ThreadAsker();

        notifChannel.notify_startProgress(theActivity.getString(R.string.please_wait), allUserApps.size(),
                threadAsker.getCancelListener(), theActivity);

        new Runnable() {
            private int progress = 0;

            @Override
            public void run() {
                if (allUserApps.isEmpty()) {
                    notifChannel.notify_closeProgress();
                    notifChannel.notify_finish(theActivity.getString(R.string.batch_move_finished),
                            null);
                    onActionFinished.run();
                    return;
                }

                if (threadAsker.is_askToEnd()) {
                    notifChannel.notify_finish(
                            theActivity.getString(R.string.batch_move_interrupted_by_user), null);
                    onActionInterrupted.run();
                    return;
                }

                MyAppInfo appInfo;
                appInfo = allUserApps.remove(allUserApps.size() - 1);

                ApkPathInfo apkPathInfo;
                // A null path leaves isMovingNecessary false, and the app is reported as skipped.
                apkPathInfo = appInfo.getApkPath(Digest.MD5);

                final boolean isMovingNecessary;
                // An app is moved only if its path is known, not private, and on a different
                // storage from the target. Example: with toSdCard true and isOnSdCard false it is
                // moved; if the app is already on the SD card it is skipped.
                isMovingNecessary = apkPathInfo != null
                        && !apkPathInfo.isPrivate
                        && (toSdCard != apkPathInfo.isOnSdCard);

                notifChannel.notify_updateProgress(theActivity.getString(
                        isMovingNecessary ? R.string.moving : R.string.skipping), appInfo.appGuiLabel,
                        progress++);
                final Runnable o = this;
                Runnable onInstallComplete = new Runnable() {
                    @Override
                    public void run() {
                        o.run();
                    }
                };

                Vector<Runnable> runnablesToExecuteAfter;
                runnablesToExecuteAfter = new Vector<>();
                // PackageInstaller runs these runnables after the action, which is how the chain
                // moves on to the next app.
                runnablesToExecuteAfter.add(onInstallComplete);

                if (isMovingNecessary) {
                    try {
                        PackageInstaller.moveApp(appInfo, toSdCard, runnablesToExecuteAfter, prefs);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On failure, the runnables are removed from the install handler's pending
                        // list so they cannot also run there. They are then run directly, so the
                        // batch continues with the next app.
                        PackageInstaller.eventHandler_install.RUNNABLES_TO_EXECUTE_AFTER_ACTION.removeAll(runnablesToExecuteAfter);
                        PackageInstaller.execRunnablesInThread(runnablesToExecuteAfter);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        PackageInstaller.eventHandler_install.RUNNABLES_TO_EXECUTE_AFTER_ACTION.removeAll(runnablesToExecuteAfter);
                        PackageInstaller.execRunnablesInThread(runnablesToExecuteAfter);
                    }
                } else {
                    // A skipped app goes through the same continuation path as a moved one, so the
                    // loop advances either way.
                    PackageInstaller.execRunnablesInThread(runnablesToExecuteAfter);
                }
            }
        }.run();
    }

    // ************************************************************************

    private static void doBatchFreezeDefrost(final ArrayList<MyAppInfo> allUserApps, final boolean doFreeze,
                                             final Runnable onActionFinished, final Runnable onActionInterrupted, final Handler mHandler,
                                             final NotifChannel notifChannel, final Activity theActivity, final SharedPreferences prefs) {
        final ThreadAsker threadAsker = new ThreadAsker();

        notifChannel.notify_startProgress(theActivity.getString(R.string.please_wait), allUserApps.size(),
                threadAsker.getCancelListener(), theActivity);

        // In a non-pro build, only freezing is blocked; defrosting goes ahead.
        if (!MainActivity.IS_PRO_VERSION) {
            if (doFreeze) {
                Vibrate.vibrateShort(theActivity);
                abortWithMessage(R.string.action_not_possible,
                        R.string.feature_only_in_donate_version,
                        doFreeze ? R.string.batch_freeze_aborted : R.string.batch_defrost_aborted,
                        mHandler, notifChannel, theActivity);
                return;
            }
        }

        // Same one-app-per-call chain, consuming the list from its end and resuming from the
        // completion callback.
        new Runnable() {
            private int progress = 0;

            @Override
            public void run() {
                if (allUserApps.isEmpty()) {
                    notifChannel.notify_closeProgress();
                    notifChannel.notify_finish(theActivity.getString(doFreeze ? R.string.batch_freeze_finished
                            : R.string.batch_defrost_finished), null);
                    onActionFinished.run();
                    return;
                }

                if (threadAsker.is_askToEnd()) {
                    notifChannel.notify_finish(theActivity.getString(doFreeze
                            ? R.string.batch_freeze_interrupted_by_user
                            : R.string.batch_defrost_interrupted_by_user), null);
                    onActionInterrupted.run();
                    return;
                }

                MyAppInfo appInfo;
                appInfo = allUserApps.remove(allUserApps.size() - 1);

                final boolean isActionNecessary;
                // An action is needed only when the app's state differs from the goal. Example:
                // freezing an app that is already disabled gives false, and the app is reported as
                // skipped.
                isActionNecessary = (doFreeze != appInfo.isAppDisabled());

                notifChannel.notify_updateProgress(theActivity.getString(isActionNecessary
                        ? doFreeze ? R.string.freezing : R.string.defrosting : R.string.skipping),
                        appInfo.appGuiLabel, progress++);
                final Runnable o = this;
                Runnable onInstallComplete;
                onInstallComplete = new Runnable() {
                    @Override
                    public void run() {
                        // The package info is reloaded after the change, so isAppDisabled on this
                        // shared MyAppInfo reflects the new state.
                        appInfo.loadPackageInfo(theActivity.getPackageManager());
                        o.run();
                    }
                };

                Vector<Runnable> runnablesToExecuteAfter;
                runnablesToExecuteAfter = new Vector<>();
                runnablesToExecuteAfter.add(onInstallComplete);

                if (isActionNecessary) {
                    try {
                        // The second argument asks for enabled when defrosting and disabled when
                        // freezing.
                        PackageInstaller.enableDisablePackage(appInfo.packageName, !doFreeze,
                                runnablesToExecuteAfter, prefs);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Same recovery as the move worker, but on the enable/disable handler's
                        // pending list.
                        PackageInstaller.eventHandler_enableDisable.RUNNABLES_TO_EXECUTE_AFTER_ACTION.removeAll(runnablesToExecuteAfter);
                        PackageInstaller.execRunnablesInThread(runnablesToExecuteAfter);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        PackageInstaller.eventHandler_enableDisable.RUNNABLES_TO_EXECUTE_AFTER_ACTION.removeAll(runnablesToExecuteAfter);
                        PackageInstaller.execRunnablesInThread(runnablesToExecuteAfter);
                    }
                } else {
                    PackageInstaller.execRunnablesInThread(runnablesToExecuteAfter);
                }
            }
        }.run();
    }

    // ************************************************************************

    private static void doBatchRestore(final ArrayList<MyAppInfo> allUserApps, final boolean includeApp,
                                       final boolean includeData, final Runnable onActionFinished, final Runnable onActionInterrupted,
                                       final Handler mHandler, final NotifChannel notifChannel, final Activity theActivity,
                                       final SharedPreferences prefs) {
        final ThreadAsker threadAsker = new ThreadAsker();

        notifChannel.notify_startProgress(theActivity.getString(R.string.please_wait), allUserApps.size(),
                threadAsker.getCancelListener(), theActivity);

        // Same one-app-per-call chain. Each step restores from the app's newest archive that
        // matches the current filter.
        new Runnable() {
            private int progress = 0;

            @Override
            public void run() {
                if (allUserApps.isEmpty()) {
                    notifChannel.notify_closeProgress();
                    notifChannel.notify_finish(theActivity.getString(R.string.batch_restore_finished),
                            null);
                    onActionFinished.run();
                    return;
                }

                if (threadAsker.is_askToEnd()) {
                    notifChannel.notify_finish(
                            theActivity.getString(R.string.batch_restore_interrupted_by_user), null);
                    onActionInterrupted.run();
                    return;
                }

                final MyAppInfo appInfo;
                appInfo = allUserApps.remove(allUserApps.size() - 1);
                notifChannel.notify_updateProgress(theActivity.getString(R.string.restoring),
                        appInfo.appGuiLabel, progress++);

                SortedMap<Calendar, ArchiveEntry> existingArchives;
                existingArchives = BackupArchives.getArchiveFilesForPackage(appInfo.packageName);

                Calendar latestDate;
                latestDate = MyFilterDialog.getLatestDateForPlatform(existingArchives,
                        MainActivity.currentFilterParams);
                // Relies on every listed app having a matching archive under the current filter,
                // as buildScenarios required when it built the restore lists.
                assert latestDate != null;
                final ArchiveEntry latestArchive;
                latestArchive = existingArchives.get(latestDate);
                final File appBackupFile;
                appBackupFile = BackupArchives.getAppBackupFile(appInfo.packageName, latestArchive);
                final boolean appBackupExists;
                // The apk is restored only if the archive actually has an app file on disk.
                appBackupExists = appBackupFile != null && appBackupFile.isFile();
                final Runnable o = this;
                Runnable onInstallComplete;
                // Runs after the app install, or straight away when there is none. It restores
                // data from the same archive when asked, then calls run again for the next app.
                onInstallComplete = new Runnable() {
                    @Override
                    public void run() {
                        if (includeData) {
                            LowLevel.doRestoreData_direct(appInfo, latestArchive, theActivity);
                        }
                        o.run();
                    }
                };

                // The app is installed only when its apk exists and the user included it.
                // Otherwise the continuation runs on a new thread, which still restores data if it
                // was requested.
                if (appBackupExists && includeApp) {
                    HighLevel.doRestoreApp_direct(appInfo, latestArchive, appBackupFile, theActivity, prefs,
                            onInstallComplete);
                } else {
                    (new Thread(onInstallComplete)).start();
                }
            }
        }.run();
    }

    // ************************************************************************

    public static void doBatchBackup(final ArrayList<MyAppInfo> allUserApps, final MyMode mode,
                                     final Runnable onActionFinished, final Runnable onActionInterrupted, final Handler mHandler,
                                     final NotifChannel notifChannel, final Activity theActivity, final SharedPreferences prefs) {
        // Unlike the other workers, this one walks the list with a plain for loop and does not
        // remove items from it.
        final ThreadAsker threadAsker = new ThreadAsker();

        notifChannel.notify_startProgress(theActivity.getString(R.string.please_wait), allUserApps.size(),
                threadAsker.getCancelListener(), theActivity);

        // Both the app codec and the data codec come from the preferred-codec setting.
        final CODEC app_codec = SettingsActivity.getPref_preferredCodec(prefs);
        final CODEC data_codec = SettingsActivity.getPref_preferredCodec(prefs);

        int appIdx = 0;
        for (final MyAppInfo appInfo : allUserApps) {
            if (threadAsker.is_askToEnd()) {
                appIdx = R.string.batch_backup_interrupted_by_user;
                notifChannel.notify_finish(theActivity.getString(appIdx), null);
                onActionInterrupted.run();
                return;
            }

            // A final copy of the current index for the runnables below, because appIdx changes on
            // each pass.
            final int progress_f = appIdx;

            Runnable proceedRunnable = new Runnable() {
                public void run() {
                    notifChannel.notify_updateProgress(theActivity.getString(R.string.backing_up),
                            appInfo.appGuiLabel, progress_f);
                    LowLevel.doBackupAndCleanup(appInfo, app_codec, data_codec, theActivity, prefs);
                }
            };

            Runnable cancelRunnable = new Runnable() {
                public void run() {
                    notifChannel.notify_updateProgress(theActivity.getString(R.string.skipping),
                            appInfo.appGuiLabel, progress_f);
                }
            };

            // The mode from the dialog decides how a running process is handled. proceedRunnable
            // shows progress and backs up with cleanup, while cancelRunnable only reports the app
            // as skipped.
            Processes.checkIfProcessRunning(appInfo, mode, proceedRunnable, cancelRunnable, null);

            appIdx += 1;
        }

        notifChannel.notify_closeProgress();

        // Reached only when the loop was not cancelled. The finished message is posted and
        // onActionFinished ends the activity.
        appIdx = R.string.batch_backup_finished;
        notifChannel.notify_finish(theActivity.getString(appIdx), null);

        onActionFinished.run();
    }

    // ************************************************************************

    @Override
    public void finish() {
        // Every finish reports result code 2 to the caller, including those from batch completion,
        // interruption and the signature check.
        setResult(2);

        super.finish();
    }

    // *****

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // get a message from the PackageInstaller activity, handle it
        // appropriately
        if (PackageInstaller.eventHandler_install.gotWorkToDo()) {
            // The result code is forwarded only when the install handler has pending work, so
            // runnables queued through PackageInstaller can run once the package activity returns.
            PackageInstaller.eventHandler_install.doStuffAfterAction(resultCode);
        }
    }

    // ********************************************************************

    public static int getBatchActionDescriptionRes(final BatchAction batchAction) {
        // Uses the long form of the description.
        return getBatchActionDescriptionRes(batchAction, false);
    }

    // ********************************************************************

    public static int getBatchActionDescriptionRes(final BatchAction batchAction,
                                                   final boolean shortVersion) {
        // shortVersion changes the result for only six actions; every other action returns the
        // same string either way. An action without a case throws.
        final int res;
        switch (batchAction) {
            case ACTION_VERIFY_ALL_BACKUPS:
                res = shortVersion ? R.string.verify_all_backups_short : R.string.verify_all_backups;
                break;
            case ACTION_BACKUP_ALL_USER_WITH_TERMINATE_RUNNING:
                res = R.string.backup_all_user_apps;
                break;
            case ACTION_BACKUP_ALL_SYSTEM_WITH_TERMINATE_RUNNING:
                res = shortVersion ? R.string.backup_all_system_data_short : R.string.backup_all_system_data;
                break;
            case ACTION_BACKUP_ALL_USER_AND_SYSTEM_WITH_TERMINATE_RUNNING:
                res = shortVersion ? R.string.backup_all_user_apps_plus_system_data_short
                        : R.string.backup_all_user_apps_plus_system_data;
                break;
            case ACTION_REFRESH_ALL_WITH_TERMINATE_RUNNING:
                res = shortVersion ? R.string.forced_redo_of_backups_short : R.string.forced_redo_of_backups;
                break;
            case ACTION_REFRESH_UPDATED_WITH_TERMINATE_RUNNING:
                res = shortVersion ? R.string.redo_backups_for_newer_app_versions_short
                        : R.string.redo_backups_for_newer_app_versions;
                break;
            case ACTION_BACKUP_NEW_USER_AND_REFRESH_UPDATED_WITH_TERMINATE_RUNNING:
                res = shortVersion ? R.string.backup_all_new_apps_and_newer_versions_short
                        : R.string.backup_all_new_apps_and_newer_versions;
                break;
            case ACTION_REFRESH_OUTDATED_WITH_TERMINATE_RUNNING:
                // This string takes the day count as a format argument, which is why callers
                // format it with daysUntilBackupRefresh.
                res = R.string.redo_old_more_than_X_days_backups;
                break;
            case ACTION_RESTORE_MISSING:
                res = R.string.restore_missing_apps_with_data;
                break;
            case ACTION_RESTORE_MISSING_USER_PLUS_ALL_SYSTEM:
                res = R.string.restore_missing_apps_plus_all_system_data;
                break;
            case ACTION_RESTORE_OLDER_THAN_BACKED_UP:
                res = R.string.restore_newer_versions_of_user_apps;
                break;
            case ACTION_RESTORE_BACKED_UP:
                res = R.string.restore_all_apps_with_data;
                break;
            case ACTION_MOVE_USER_APPS_TO_SD_CARD:
                res = R.string.move_user_apps_to_sd_card;
                break;
            case ACTION_MOVE_USER_APPS_TO_INTERNAL:
                res = R.string.move_user_apps_to_internal;
                break;
            case ACTION_INTEGRATE_SYSTEM_APP_UPDATES:
                res = R.string.integrate_system_app_updates;
                break;
            case ACTION_FREEZE_ALL_USER_AND_SYSTEM:
                res = R.string.freeze_all_user_and_system_apps;
                break;
            case ACTION_DEFROST_ALL_USER_AND_SYSTEM:
                res = R.string.defrost_all_user_and_system_apps;
                break;
            case ACTION_UNINSTALL_BACKED_UP_USER:
                res = R.string.uninstall_backed_up_user_apps;
                break;
            case ACTION_UNINSTALL_NON_BACKED_UP_USER:
                res = R.string.uninstall_non_backed_up_user_apps;
                break;
            case ACTION_UNINSTALL_ALL_USER:
                res = R.string.uninstall_all_user_apps;
                break;
            case ACTION_UNINSTALL_ALL_USER_PLUS_SYSTEM:
                res = R.string.uninstall_all_user_and_system_apps;
                break;
            case ACTION_DELETE_UNINSTALLED:
                res = R.string.delete_backups_for_uninstalled_apps;
                break;
            case ACTION_DELETE_ALL:
                res = R.string.delete_all_backups_caution;
                break;
            default:
                throw new RuntimeException();
        }
        return res;
    }
}
