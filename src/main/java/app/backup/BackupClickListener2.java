/*
 * Click handler that decides whether to ask for confirmation before removing an installed app,
 * based on the user's DiffPolicy preference. It checks whether any backup entry records the
 * installed version code and whether the data is identical. If no prompt is needed, it runs
 * PostClickRunnable directly; otherwise it shows a dialog listing the differences, and the
 * dialog's positive button runs that same runnable.
 */
package app.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;

import com.pridatia.TitaniumBackup.MainActivity;

import java.util.Collection;
import java.util.SortedMap;

final class BackupClickListener2 implements View.OnClickListener {
    /**
     * Reads the assertion status of AppActionDialog; it only controls whether the packageInfo
     * check in onClick runs.
     */
    private static boolean assertionsDisabled = !AppActionDialog.class.desiredAssertionStatus();
    final AppEntry owner;
    final Runnable onSuccess;
    final Activity activity;
    final Runnable onFailure;
    final DialogProgressDisplay options;
    /**
     * The backup entries for this app; only the values are iterated, as ArchiveCache.ArchiveEntry
     * objects.
     */
    private SortedMap entries;

    BackupClickListener2(AppEntry owner, Runnable onSuccess, Activity activity, Runnable onFailure, DialogProgressDisplay options, SortedMap entries) {
        this.owner = owner;
        this.onSuccess = onSuccess;
        this.activity = activity;
        this.onFailure = onFailure;
        this.options = options;
        this.entries = entries;
    }

    @Override
    public final void onClick(View view) {
        Handler handler = new Handler();
        // Precondition: the owner must be an installed app with a non-null packageInfo.
        if (!assertionsDisabled && (owner.packageInfo != null ? true : false) == false) {
            throw new AssertionError();
        }
        // new Handler() binds to the looper of the thread that runs onClick, and the install task
        // later receives it.
        PostClickRunnable mRunnable = new PostClickRunnable(this, handler);

        AppActionDialog.DiffPolicy confirmManualAppUninstall = PrefUtils.getConfirmManualAppUninstall(PreferenceManager.getDefaultSharedPreferences(activity));
        boolean appSameVersion = false;
        boolean hasIdenticalData = false;
        // With NEVER, no backup entries are read and the runnable runs at once.
        boolean diffPolicyMightTrigger = confirmManualAppUninstall != AppActionDialog.DiffPolicy.NEVER;
        if (diffPolicyMightTrigger) {
            // Entries with no descriptor or no APK info are skipped; the first match ends the
            // loop. Example: installed versionCode 42 and a descriptor app_version_code of "42"
            // set appSameVersion to true.
            for (ArchiveCache.ArchiveEntry descriptor : (Collection<ArchiveCache.ArchiveEntry>) entries.values()) {
                PropertyCache props = ArchiveCache.getDescriptor(descriptor);
                if ((props != null ? ArchiveCache.readApkInfo(props) : null) == null) {
                    continue;
                }
                Integer backupVersionCode = ActivityNavigator.parseIntOrNull(props.getValue("app_version_code"));
                if (backupVersionCode != null && backupVersionCode == owner.packageInfo.versionCode) {
                    appSameVersion = true;
                    break;
                }
            }

            AppEntry entry = owner;
            // Fills in a missing backupDate from the latest modification time of the app's files
            // before the data comparison.
            if (entry.backupDate == null && ((entry.packageInfo != null ? true : false) || entry.isRestorable())) {
                entry.backupDate = ShellUtils.getLatestModificationTime(AppFiles.getPaths(entry));
            }

            hasIdenticalData = MainActivity.isDataIdentical(owner, entries);
        }

        // IF_APP_DIFFERS skips the dialog when the version matches, and IF_APP_OR_DATA_DIFFERS
        // needs both a matching version and identical data. Any other policy except NEVER always
        // prompts.
        if (!diffPolicyMightTrigger || (confirmManualAppUninstall == AppActionDialog.DiffPolicy.IF_APP_DIFFERS && appSameVersion) || (confirmManualAppUninstall == AppActionDialog.DiffPolicy.IF_APP_OR_DATA_DIFFERS && appSameVersion && hasIdenticalData)) {
            mRunnable.run();
            return;
        }

        StringBuilder warnings = new StringBuilder();
        if (!appSameVersion) {
            warnings.append(activity.getString(R.string.confirm_different_app_version)).append("\n\n");
        }

        if (!hasIdenticalData) {
            warnings.append(activity.getString(R.string.confirm_similar_data)).append("\n\n");
        }

        if (owner.isSystemApp()) {
            warnings.append(activity.getString(R.string.confirm_force_work_mode_for_system_apps)).append("\n\n");
        }

        // Each warning is followed by a blank line, and the closing instruction comes last.
        StringBuilder message = warnings.append(activity.getString(R.string.confirm_touch_to_remove));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.title_confirm_app_remove);
        builder.setMessage(message.toString());
        builder.setPositiveButton(R.string.button_remove_app, new RunnableClickListener(this, mRunnable));
        // A null listener means Cancel only dismisses the dialog.
        builder.setNegativeButton(R.string.button_cancel_work, null);
        builder.show();
    }
}
