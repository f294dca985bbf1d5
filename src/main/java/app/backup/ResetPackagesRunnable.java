package app.backup;

import android.content.pm.PackageManager;

final class ResetPackagesRunnable implements Runnable {
    private PostClickRunnable task;

    ResetPackagesRunnable(PostClickRunnable task) {
        this.task = task;
    }

    @Override
    public final void run() {
        PackageManager pm = task.parent.context.getPackageManager();
        // Clears the cached package state before refreshing the label, then signals completion.
        task.parent.entry.loaded = false;
        task.parent.entry.packageInfo = null;
        task.parent.entry.installed = false;
        task.parent.entry.updateLabel(pm, null, task.parent.context);
        task.parent.onComplete.run();
    }
}
