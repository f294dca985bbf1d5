/*
 * Restores a queue of apps one entry per call to run(). Each call pops one AppEntry and picks its
 * newest archive that matches the current filter. It then either installs the archived APK through
 * AddonInstaller, or hands a QueueNext step to ProcessManager (or runs it directly).
 * RestoreCallback and QueueNext receive this runner, and failCount is package-visible so they can
 * record failures. When the queue is empty, the run reports totals and may post a follow-up
 * notification. A cancel request stops the run at the next call.
 */
package app.backup;

import android.app.Activity;
import android.content.SharedPreferences;

import com.pridatia.TitaniumBackup.MainActivity;

import java.util.ArrayList;
import java.util.SortedMap;

final class BackupQueueRunner implements Runnable {

    /**
     * Computed once when the class loads; when assertions are enabled, it arms the check that a
     * matching archive exists.
     */
    private static boolean assertionsDisabled = !ActivityNavigator.class.desiredAssertionStatus();
    private ArrayList queue;
    private CancelFlag settings;
    private ProgressDisplay progress;
    final Activity activity;
    private Runnable onDone;
    final boolean confirm;
    private boolean allowSkip;
    private boolean skipSystemApps;
    private SharedPreferences prefs;
    private Runnable onFinished;
    private int processed;
    private boolean warned;
    int failCount;

    BackupQueueRunner(ArrayList queue, CancelFlag settings, ProgressDisplay progress, Activity activity, Runnable onDone, boolean confirm, boolean allowSkip, boolean skipSystemApps, SharedPreferences prefs, Runnable onFinished) {
        this.queue = queue;
        this.settings = settings;
        this.progress = progress;
        this.activity = activity;
        this.onDone = onDone;
        this.confirm = confirm;
        this.allowSkip = allowSkip;
        this.skipSystemApps = skipSystemApps;
        this.prefs = prefs;
        this.onFinished = onFinished;
        processed = 0;
        warned = false;
        failCount = 0;
    }

    @Override
    public final void run() {
        if (!queue.isEmpty()) {
            // Cancellation is checked only between apps, so the app in progress is finished before
            // the run stops.
            if (settings.cancelled) {
                ProgressDisplay progressDisplay = progress;
                String string = activity.getString(R.string.main_backup_finishing);
                int i = NotificationHelper.NotificationStyle.STYLE_SILENT;
                progressDisplay.showToast(string, 8, null);
                progress.release();
                onDone.run();
                return;
            }
            // Entries come from the end of the list, so the last queued app is handled first.
            // processed is read before it is incremented, so the first app shows 0.
            AppEntry appEntry = (AppEntry) queue.remove(queue.size() - 1);
            progress.updateProgress(activity.getString(R.string.main_backup_display_verb), appEntry.name, processed++);
            SortedMap<Long, ArchiveCache.ArchiveEntry> archives = ArchiveCache.getArchives(appEntry.packageName);
            Long findLastMatchingKey = FilterDialog.findLastMatchingKey(archives, MainActivity.currentFilter);
            // Every queued app must have an archive that matches MainActivity.currentFilter.
            if (!assertionsDisabled && findLastMatchingKey == null) {
                throw new AssertionError();
            }
            ArchiveCache.ArchiveEntry archiveEntry = archives.get(findLastMatchingKey);
            StorageFile apkFile = ArchiveCache.getApkFile(appEntry.packageName, archiveEntry);
            // An APK counts only when the archive has one and it can be read.
            boolean hasApk = apkFile != null && apkFile.isReadable();
            RestoreCallback callback = new RestoreCallback(this, appEntry, archiveEntry, this);
            PropertyCache loadDescriptor = ArchiveCache.getDescriptor(archiveEntry);
            // A missing descriptor, or any value other than "1", means the app is treated as
            // non-system.
            boolean isSystemApp = loadDescriptor != null && "1".equals(loadDescriptor.getValue("app_is_system"));
            // Example: with allowSkip and skipSystemApps both true, a user app with a readable APK
            // is installed here, but a system app falls through to the process path below. With
            // skipSystemApps false, both are installed here.
            if (hasApk && allowSkip && (!isSystemApp || !skipSystemApps)) {
                AddonInstaller.installWithOdex(appEntry, archiveEntry, apkFile, activity, prefs, callback);
                return;
            }
            boolean wasWarned = warned;
            boolean needsWarning;
            if (confirm && (appEntry.isRestorable() || (appEntry.packageInfo != null && appEntry.isSystemApp())) && !appEntry.isSelectable()) {
                needsWarning = true;
            } else {
                needsWarning = false;
            }
            // The warning flag is combined with OR, so once any app needs the post-run notice,
            // later apps cannot clear it.
            warned = wasWarned | needsWarning;
            QueueNext queueNext = new QueueNext(this, callback);
            // With confirm set, ProcessManager handles the app's process before queueNext runs;
            // otherwise queueNext runs at once on this thread.
            if (confirm) {
                ProcessManager.confirmAndKill(appEntry, ProcessManager.KillPolicy.KILL, queueNext, null, null);
                return;
            }
            queueNext.run();
            return;
        }
        progress.dismiss();
        ProgressDisplay progressDisplay = progress;
        // A non-zero failCount selects the error text with the count, for example "3"; zero
        // selects the success text.
        String string = failCount != 0 ? activity.getString(R.string.main_backup_finished_error, Integer.toString(failCount)) : activity.getString(R.string.main_backup_finished_success);
        progressDisplay.showToast(string, NotificationHelper.NotificationStyle.STYLE_BASIC, null);
        if (warned) {
            String title = activity.getString(R.string.post_backup_title);
            String message = activity.getString(R.string.post_backup_message);
            NotificationHelper.showNotification(activity, FinishingActivity.class, title, title, message, NotificationHelper.Priority.PRIORITY_DEFAULT, false, BackgroundTaskService.ServiceMode.MODE_IDLE, NotificationHelper.NotificationStyle.STYLE_CUSTOM);
        }
        // onFinished runs before the progress display is released.
        onFinished.run();
        progress.release();
    }
}
