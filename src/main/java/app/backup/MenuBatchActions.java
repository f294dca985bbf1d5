package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.pridatia.TitaniumBackup.MainActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.SortedMap;

/**
 * Main menu entries that run a per-app action of BackupActionDialog over the apps the user picks:
 * the conversions of its cases 16 and 17, and the share of its case 4, behind the same licence gate.
 */
public final class MenuBatchActions {

    /**
     * Entries 24 and 31: the conversion of case 17 for the system apps with no odex file, or that of
     * case 16 for the user apps on internal storage, one chosen app after another.
     */
    public static void convertApps(final boolean systemApps, final MainActivity activity) {
        if (BackupActionDialog.refused(activity)) return;
        ArrayList<AppEntry> apps = new ArrayList<AppEntry>();
        for (AppEntry app : MainActivity.getAllApps()) {
            if (app.packageInfo == null || app.isSystemApp() != systemApps) continue;
            ListMenu apk = app.getInstalledApk(0);
            if (apk != null && (systemApps ? BackupOps.findOdexFile(apk.file.getAbsolutePath()) == null : !apk.selected)) apps.add(app);
        }
        final int title = systemApps ? R.string.menu_convert_system_apps_dalvik : R.string.menu_convert_to_dalvik;
        pick(apps, title, activity, new BackupPanel.SelectionCallback() {
            public void onSelectionChanged(ArrayList<AppEntry> chosen, boolean a, boolean b, int c, boolean d, String e, boolean f) {
                ProgressController controller = new ProgressController(new Handler(), activity.getApplicationContext());
                if (!BackgroundTaskService.start(new ConvertTask(chosen, systemApps, title, activity.getApplicationContext()), controller, controller.handler, controller.context, controller.cancelable))
                    ToastHelper.showToast(activity.getString(2131165318), 0);
            }
        });
    }

    /** Entry 30: the share of case 4 (size dialog, then .TiBkp or files) for each chosen app's latest backup. */
    public static void sendBackups(final MainActivity activity) {
        if (BackupActionDialog.refused(activity)) return;
        ArrayList<AppEntry> apps = new ArrayList<AppEntry>();
        for (AppEntry app : MainActivity.getAllApps()) if (!ArchiveCache.getArchives(app.packageName).isEmpty()) apps.add(app);
        pick(apps, R.string.menu_send, activity, new BackupPanel.SelectionCallback() {
            public void onSelectionChanged(ArrayList<AppEntry> chosen, boolean a, boolean b, int c, boolean d, String e, boolean f) {
                for (AppEntry app : chosen) {
                    SortedMap<Long, ArchiveCache.ArchiveEntry> backups = ArchiveCache.getArchives(app.packageName);
                    BackupActionDialog.showSizeDialog(app, backups.get(backups.lastKey()), activity);
                }
            }
        });
    }

    private static void pick(ArrayList<AppEntry> apps, int title, Context context, BackupPanel.SelectionCallback callback) {
        new AppSelectionDialog(apps, null, new HashSet<AppEntry>(), context.getString(title), context.getString(title),
            BackupPanel.SelectionMode.ALWAYS, false, false, false, false, false, false, false, true, context, callback).show();
    }

    /** The background task of a conversion: each app's conversion starts once the one before has finished. */
    static final class ConvertTask extends DeferredTask {
        private final ArrayList<AppEntry> apps;
        private final boolean systemApps;
        private final int title;
        private final Context context;

        ConvertTask(ArrayList<AppEntry> apps, boolean systemApps, int title, Context context) {
            this.apps = apps;
            this.systemApps = systemApps;
            this.title = title;
            this.context = context;
        }

        @Override
        public final void run() {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            CancelFlag cancelFlag = new CancelFlag();
            owner.show(context.getString(title), context.getString(R.string.please_wait), apps.size(), new CancelListener2(cancelFlag), context);
            Runnable refresh = new Runnable() {
                public void run() { handler.post(new RefreshAdapterTask((CloudSync) null)); }
            };
            new BatchItemTask(apps, cancelFlag, owner, context, refresh, refresh, title) {
                @Override
                boolean process(AppEntry app) {
                    // As in BackupActionDialog: case 17 for a system app, case 16 for a user app.
                    if (systemApps) BackupOps.restoreSystemApkWithOdex(app, this, this, context, prefs);
                    else BackupOps.backupSystemApk(app, this, this, context, prefs);
                    return false;
                }
            }.run();
        }
    }
}
