/*
 * Restores queued app entries one per run: each run takes the head of the pending list, posts a
 * progress update, and either installs the entry's APK with follow-up tasks or restores its data
 * directly, after which the next run is started. When the list is empty it deletes the extraction
 * directory, posts dismissal, completion and service-stop tasks to the owner's handler, shows a
 * warning notification if flagged, and finishes the activity. The pending list, index and warning
 * array persist across runs.
 */
package app.backup;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Vector;

final class RestoreQueueRunnable implements Runnable {

    final RestoreTask owner;
    private LinkedList pending;
    final String baseDir;
    /**
     * Set to true just before the data restore runs directly on this thread, and to false when it
     * is queued behind the install.
     */
    boolean inlineRun;
    /**
     * Counts entries started; each progress update gets the value before incrementing, so the
     * first entry reports 0.
     */
    private int index;
    /**
     * Element 0 is set when a data-only restore meets a system app with files, and is read once
     * the queue is empty.
     */
    private boolean[] warnFlags;


    RestoreQueueRunnable(RestoreTask owner, LinkedList pending, String baseDir, boolean[] warnFlags) {
        this.owner = owner;
        this.pending = pending;
        this.baseDir = baseDir;
        this.warnFlags = warnFlags;
        this.index = 0;
        inlineRun = false;
    }

    @Override
    public final void run() {
        if (pending.isEmpty()) {
            // Remove the extraction directory.
            ShellUtils.deleteTree(baseDir);

            owner.owner.handler.post(new DismissDialogTask(owner.owner));
            owner.owner.handler.post(new ShowErrorTask(owner.owner,
                                                         owner.activity.getString(R.string.prog_restore_done),
                                                         null,
                                                         NotificationHelper.NotificationStyle.STYLE_BASIC));
            // Show a finishing notification if special warnings apply.
            if (warnFlags[0]) {
                String title = owner.activity.getString(R.string.restore_finished_warnings);
                String text = owner.activity.getString(R.string.restore_finished_notification);
                NotificationHelper.showNotification(owner.activity, FinishingActivity.class,
                        title, title, text, NotificationHelper.Priority.PRIORITY_DEFAULT, false,
                        BackgroundTaskService.ServiceMode.MODE_IDLE,
                        NotificationHelper.NotificationStyle.STYLE_CUSTOM);
            }
            owner.owner.handler.post(new StopServiceTask(owner.owner));
            owner.activity.finish();
        } else {
            AppEntry item = (AppEntry) pending.remove();
            String packageName = item.packageName;
            // A non-null value marks an entry whose APK is installed first; it is the APK's file
            // name in the entry's a/ folder.
            String newAppLabel = (String) owner.options.get(item.packageName);
            owner.owner.handler.post(new ProgressUpdateTask(
                                            owner.owner,
                                            owner.activity.getString(R.string.pm_status_retrieving),
                                            item.label,
                                            index++));
            File workDir = new File(baseDir, "apps/" + item.packageName);
            // Delete the entry's '_manifest' file.
            ShellUtils.removePaths(
                    Arrays.asList(new String[] {
                            workDir.getAbsolutePath() + "/" + "_manifest"
                    }));
            final RestoreEntryRunnable restoreEntryRunnable = new RestoreEntryRunnable(this, item, workDir);

            if (newAppLabel != null && owner.overwrite) {
                // When overwriting, install the APK first, then restore the data.
                File installedApk = new File(workDir, "a/" + newAppLabel);
                File extractedApk = ArchiveCache.getInstallApkFile(false, AppContext.appContext);

                // Holds the package check, file move, optional data restore and finally this
                // runnable, so when the install runs them the queue continues with the next entry.
                final Vector<Runnable> completionTasks = new Vector<Runnable>();
                completionTasks.add(new PackageCheckTask(this, item));
                completionTasks.add(new FileMoveTask(this, installedApk, extractedApk));
                if (owner.restoreData) {
                    inlineRun = false;
                    completionTasks.add(restoreEntryRunnable);
                }
                completionTasks.add(this);
                // The APK is moved to the install location before installing; both failure
                // branches move it back.
                ShellUtils.moveFile(installedApk.getAbsolutePath(), extractedApk.getAbsolutePath());

                try {
                    PackageActions.install(packageName, extractedApk, false, false, owner.activity, completionTasks);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    // On failure the completion tasks are withdrawn from the install operation so
                    // they never run, and the next entry starts on a new thread instead.
                    PackageActions.installOperation.pendingTasks.removeAll(completionTasks);
                    ShellUtils.moveFile(extractedApk.getAbsolutePath(), installedApk.getAbsolutePath());
                    new Thread(this).start(); // continue with the next entry
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                    PackageActions.installOperation.pendingTasks.removeAll(completionTasks);
                    ShellUtils.moveFile(extractedApk.getAbsolutePath(), installedApk.getAbsolutePath());
                    new Thread(this).start(); // continue with the next entry
                }
            } else {
                // Without installing the package, only attempt to restore the data.
                if (owner.restoreData) {
                    boolean hasFiles =
                            ((item.packageInfo != null) ||
                             item.isRestorable());
                    if (hasFiles && item.isSystemApp()) {
                        warnFlags[0] = true;
                    }
                    inlineRun = true;
                    // Runs the data restore synchronously before the next entry is started.
                    restoreEntryRunnable.run();
                }
                new Thread(this).start(); // continue with the next entry
            }
        }
    }
}
