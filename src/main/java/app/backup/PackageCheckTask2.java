/*
 * Restores an app's data from a backup archive through BackupOps.restoreAppData. It then resolves
 * the package label, runs the onDone callback and posts a ToastResultRunnable with the outcome to
 * the owning task's handler. Only the toast goes through the handler; the restore and the lookup
 * run on the thread executing this.
 */
package app.backup;

import android.content.pm.PackageManager;

final class PackageCheckTask2 implements Runnable {
    private AppEntry app;
    private ArchiveCache.ArchiveEntry archiveEntry;
    final AppActionTask owner;
    private Runnable onDone;
    private PackageManager packageManager;

    PackageCheckTask2(AppActionTask task, AppEntry app, ArchiveCache.ArchiveEntry archiveEntry, PackageManager pm, Runnable runnable) {
        this.owner = task;
        this.app = app;
        this.archiveEntry = archiveEntry;
        this.packageManager = pm;
        this.onDone = runnable;
    }

    @Override
    public final void run() {
        boolean result = BackupOps.restoreAppData(app, BackupOps.RestoreMode.FROM_BACKUP, archiveEntry, this.owner.context);
        String pkgName = AppEntry.loadLabelByName(owner.packageName, packageManager);
        onDone.run();
        this.owner.handler.post(new ToastResultRunnable(this, result, pkgName));
    }
}
