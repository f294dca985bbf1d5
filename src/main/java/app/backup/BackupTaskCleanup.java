/*
 * Cleanup step for a BackupTask. It deletes the archive file and stores the market extras for the
 * package when present. It then calls BackupOps.fixDataOwnershipAfterReinstall and finally runs
 * the task's onFailure callback.
 */
package app.backup;

import java.io.File;

final class BackupTaskCleanup implements Runnable {
    private BackupTask task;

    BackupTaskCleanup(BackupTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        ShellUtils.deleteFile(new File(task.archivePath));
        if(task.extras != null) {
            MarketDatabase.insertRecord(task.app.packageName, task.extras, task.prefs);
        }
        BackupOps.fixDataOwnershipAfterReinstall(task.app, task.requestCode, task.activity);
        task.onFailure.run();
    }
}
