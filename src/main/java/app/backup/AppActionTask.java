/*
 * Carries out one scheduled, shortcut or widget action on a task runner. run first releases the
 * wake lock and checks the licence. For single-app actions it also checks that the license checker
 * has started and that the package is still installed. It then turns the auto freeze/defrost
 * toggle into a concrete action and picks a branch: restore the oldest or newest archive, freeze,
 * defrost and launch (behind an optional passphrase), reboot, or a batch action over a filtered
 * app list that is passed to SyncConditions.runScheduledAction. Results reach the user through
 * runnables posted to handler and toasts through owner.
 */
package app.backup;

import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.MyWidgetConfigure;
import com.pridatia.TitaniumBackup.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.SortedMap;
import java.util.Vector;

final class AppActionTask extends DeferredTask {
    /**
     * Id of a saved filter, or null; the batch branch throws if this and filterByLabel are both
     * set.
     */
    private Long filterByFilter;
    /**
     * Id of a label, or null; only apps that carry this label take part in a batch action.
     */
    private Long filterByLabel;
    /**
     * Target of the single-app actions; null when the scheduling bundle did not supply one.
     */
    final String packageName;
    /**
     * May be null; run releases it before doing any work.
     */
    private PowerManager.WakeLock wakeLock;
    final Context context;
    private ActivityNavigator.Action action;
    private boolean showProgress;
    private SharedPreferences preferences;
    /**
     * Optional; posted to handler on the licence, package and filter exit paths rather than run
     * inline.
     */
    final Runnable onFinished;
    /**
     * Empty string means no passphrase is required; otherwise it is compared with
     * MyWidgetConfigure.hashPassword of the entered text.
     */
    private String passwordHash;
    private ScheduleDbHelper.OnFinishedAction onFinishedAction;
    final Integer widgetId;

    AppActionTask(final PowerManager.WakeLock wakeLock, Context context, Runnable onFinished,
            ActivityNavigator.Action action, String packageName, Integer widgetId,
            SharedPreferences preferences, String passwordHash, boolean showProgress,
            Long filterByLabel, Long filterByFilter, ScheduleDbHelper.OnFinishedAction onFinishedAction) {
        this.wakeLock = wakeLock;
        this.context = context;
        this.onFinished = onFinished;
        this.action = action;
        this.packageName = packageName;
        this.widgetId = widgetId;
        this.preferences = preferences;
        this.passwordHash = passwordHash;
        this.showProgress = showProgress;
        this.filterByLabel = filterByLabel;
        this.filterByFilter = filterByFilter;
        this.onFinishedAction = onFinishedAction;
    }

    @Override
    public void run() {
        // Release the wake lock.
        if (wakeLock != null) {
            // Released before any work starts, so none of the steps below run under this lock.
            wakeLock.release();
        }

        final PackageManager pm = context.getPackageManager();
        // Without a licence nothing runs: a toast is shown, owner is released and onFinished is
        // posted.
        if (!MainActivity.licensed) {
            owner.showToast(context.getString(R.string.toast_invalid_license), 8, null);
            owner.release();

            if (onFinished != null) {
                handler.post(onFinished);
            }
            return;
        } else {
            /*
             * Make sure the package that's being operated on is still installed.
             * Notify the user and exit if it's not.
             */
            if (MyWidgetConfigure.isSingleAppAction(action)) {
                // Single-app actions wait for the license checker: the device vibrates for 50 ms,
                // a toast is shown and the task ends without acting.
                if (!LicenseChecker.isInitialized()) {
                    Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(50);
                    owner.showToast(context.getString(R.string.toast_waiting_for_license_check), 8, null);
                    owner.release();

                    if (onFinished != null) {
                        handler.post(onFinished);
                    }
                    return;
                }

                try {
                    // The returned info is unused; the lookup only serves as an existence probe,
                    // since NameNotFoundException means the package is not installed.
                    pm.getPackageInfo(packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    // The package has been uninstalled.
                    owner.showToast(null, 8, null);
                    owner.release();

                    // Display a message.
                    handler.post(new MessageRunnable(this));

                    if (onFinished != null) {
                        handler.post(onFinished);
                    }
                    return;
                }
            }
        }

        final boolean isAutoMode;
        ActivityNavigator.Action newAction;
        // Auto mode toggles on the current state. A disabled package is defrosted and launched,
        // and any other package is frozen. isAutoMode is passed on to the widget refresh.
        if (action == ActivityNavigator.Action.ACTION_AUTO_FREEZE_DEFROST_LAUNCH_SINGLE_APP) {
            if (AppEntry.isDisabledSetting(packageName, pm)) {
                newAction = ActivityNavigator.Action.ACTION_DEFROST_AND_LAUNCH_SINGLE_APP;
            } else {
                newAction = ActivityNavigator.Action.ACTION_FREEZE_SINGLE_APP;
            }
            isAutoMode = true;
        } else {
            newAction = action;
            isAutoMode = false;
        }

        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Passed to, or run on, each path of the single-app branches below, including failure,
        // cancellation and a missing archive.
        final Runnable onPinnedCheck = new WidgetRefreshRunnable(this, isAutoMode, appWidgetManager);

        if (MyWidgetConfigure.isArchiveAction(newAction)) {
            AppEntry entry = new AppEntry(packageName, false /*acquireIcon*/, pm);
            // The SortedMap keys ascend, so firstKey is the smallest and lastKey the largest. For
            // example, keys {3, 7, 12} give 3 for the oldest restore and 12 for the newest.
            SortedMap<Long, ArchiveCache.ArchiveEntry> children = ArchiveCache.getArchives(packageName);
            // No archive exists, so the widget is refreshed and a not-found message is posted;
            // onFinished is not posted on this path.
            if (children.isEmpty()) {
                onPinnedCheck.run();
                handler.post(new ArchiveNotFoundRunnable(this));
                return;
            }

            long version_code = 0;
            switch (newAction) {
            case ACTION_RESTORE_OLDEST_DATA_BACKUP_FOR_SINGLE_APP:
                version_code = children.firstKey();
                break;
            case ACTION_RESTORE_NEWEST_DATA_BACKUP_FOR_SINGLE_APP:
                version_code = children.lastKey();
                break;
            default:
                // Only the two restore actions are handled here; any other archive action throws.
                throw new RuntimeException();
            }

            final ArchiveCache.ArchiveEntry archive_entry = children.get(version_code);

            PackageCheckTask2 checkPackage = new PackageCheckTask2(this, entry, archive_entry, pm, onPinnedCheck);
            // The running process is killed under the KILL policy, and then PackageCheckTask2
            // carries on with the chosen archive.
            ProcessManager.confirmAndKill(entry, ProcessManager.KillPolicy.KILL, checkPackage, null, null);
        } else if (newAction == ActivityNavigator.Action.ACTION_FREEZE_SINGLE_APP) {

            // Run in this order once the disable finishes: PackageNameRunnable first, then the
            // widget refresh.
            Vector<Runnable> onFinishedArray = new Vector<Runnable>();
            onFinishedArray.add(new PackageNameRunnable(this, pm));
            onFinishedArray.add(onPinnedCheck);

            try {
                PackageActions.setEnabled(packageName, false, onFinishedArray, preferences);
            } catch (IOException e1) {
                e1.printStackTrace();
                // On failure this call's callbacks are taken out of the shared pendingTasks queue
                // and the widget is refreshed directly instead.
                PackageActions.toggleOperation.pendingTasks.removeAll(onFinishedArray);
                onPinnedCheck.run();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                PackageActions.toggleOperation.pendingTasks.removeAll(onFinishedArray);
                onPinnedCheck.run();
            }
        } else if (newAction == ActivityNavigator.Action.ACTION_DEFROST_AND_LAUNCH_SINGLE_APP) {

            // A non-empty hash triggers the prompt loop. It has no attempt limit and only ends on
            // a matching passphrase or on cancel. For example, one wrong entry re-prompts with
            // attempt = 2.
            if (!passwordHash.equals("")) {
                final String appName = AppEntry.loadLabelByName(packageName, pm);
                final String prompt = context.getString(R.string.defrost_application_prompt);
                int attempt = 1;
                while (true) {
                    // Returns the entered text, or null when the user cancels.
                    String password = PassphraseActivity.promptPassphrase(R.string.defrost_application_title, appName, prompt, attempt, context);

                    // Cancelled.
                    if (password == null) {
                        onPinnedCheck.run();
                        return;
                    }

                    if (passwordHash.equals(MyWidgetConfigure.hashPassword(password))) {
                        break;
                    }
                    ++attempt;
                }
            }

            Vector<Runnable> onFinishedArray = new Vector<Runnable>();
            // After the package is enabled, LaunchAppRunnable starts the app and then the widget
            // is refreshed.
            onFinishedArray.add(new LaunchAppRunnable(this));
            onFinishedArray.add(onPinnedCheck);

            try {
                PackageActions.setEnabled(packageName, true, onFinishedArray, preferences);
            } catch (IOException e) {
                e.printStackTrace();
                PackageActions.toggleOperation.pendingTasks.removeAll(onFinishedArray);
                onPinnedCheck.run();
            } catch (InterruptedException e) {
                e.printStackTrace();
                PackageActions.toggleOperation.pendingTasks.removeAll(onFinishedArray);
                onPinnedCheck.run();
            }
        } else if (newAction == ActivityNavigator.Action.ACTION_REBOOT_DEVICE) {
            // The reboot runnable is posted before the toast and the owner release.
            handler.post(new RebootRunnable(this));        // Reboot the system.
            owner.showToast(null, 8, null);
            owner.release();

        } else {        // Not a single app action.
            // A one-element holder lets ProgressShower and ProgressDismisser, which both run on
            // handler, share the same dialog reference.
            final ProgressDialog[] pd = new ProgressDialog[1];
            if (showProgress) {
                handler.post(new ProgressShower(this, pd));
            }

            // Filtering by a label and by a saved filter at once is rejected.
            if (filterByLabel != null && filterByFilter != null) {
                throw new RuntimeException();
            }

            Vector<AppEntry> allEntries = MainActivity.loadAppEntries(context, context.getPackageManager());

            FilterDialog.FilterSettings filterSettings;
            Vector<AppEntry> entries;

            if (filterByFilter != null) {
                FilterDatabaseHelper fdbh = new FilterDatabaseHelper(context);
                SQLiteDatabase db = fdbh.getWritableDatabase();
                // The database is closed as soon as the filter is loaded; a null result means the
                // id matched no usable filter.
                filterSettings = ChannelMap.loadFilter(filterByFilter, false, db);
                db.close();

                if (filterSettings == null) {
                    notifyFinished(pd);
                    owner.showToast(context.getString(R.string.toast_invalid_filter), 8, null);
                    owner.release();
                    return;
                }

                FilterResult filter = FilterDialog.buildFilteredSet(filterSettings, context);
                entries = new Vector<AppEntry>();
                entries.addAll(filter.filterItems(allEntries));
            } else if (filterByLabel != null) {
                // Label filtering uses default FilterSettings for the sorting and categorising
                // that follow.
                filterSettings = new FilterDialog.FilterSettings();

                entries = new Vector<AppEntry>();
                BackupItem label = LabelStore.getLabel(filterByLabel, context);
                if (label == null) {
                    notifyFinished(pd);
                    owner.showToast(context.getString(R.string.toast_label_not_found), 8, null);
                    owner.release();
                    return;
                }

                // Keeps, in load order, each entry whose package carries the label.
                for (AppEntry i : allEntries) {
                    if (LabelStore.hasLabel(label, i.packageName, context)) {
                        entries.add(i);
                    }
                }
            } else {
                filterSettings = new FilterDialog.FilterSettings();
                // With no filter, every loaded app is a candidate.
                entries = allEntries;
            }

            AppEntry.sortEntries(entries, filterSettings, context);

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            // Passed to categorizeBackups together with the filter settings, which group the
            // entries by the action that applies to them.
            final int minBackupAge = PrefUtils.getMinBackupAgeForRefresh(settings);
            final java.util.Map<ActivityNavigator.Action, ArrayList<AppEntry>> allActions = ActivityNavigator.categorizeBackups(
                    entries, minBackupAge,
                    filterSettings);
            // Uses the original action, because this branch only runs when action was not
            // rewritten. A null list means the categorisation has no bucket for this action.
            final ArrayList<AppEntry> vectorToUse = allActions.get(action);

            // Progress is dismissed and onFinished is posted before the batch action is started.
            notifyFinished(pd);

            if (vectorToUse == null) {
                owner.showToast(ActivityNavigator.getCaughtFireMessage(context), 8, null);
                owner.release();
                return;
            }

            // The batch work continues in runScheduledAction, using owner and handler for progress
            // and callbacks.
            SyncConditions.runScheduledAction(action, vectorToUse, filterSettings, onFinishedAction,
                    owner, handler, context, preferences);
        }
    }

    /**
     * Posts the dialog dismissal only when a dialog was requested, then posts onFinished if one
     * was given.
     */
    private void notifyFinished(ProgressDialog[] pd) {
        if (showProgress) {
            handler.post(new ProgressDismisser(this, pd));
        }
        if (onFinished != null) {
            handler.post(onFinished);
        }
    }
}
