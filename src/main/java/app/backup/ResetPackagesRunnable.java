/*
 * Resets the owner entry held by the task's parent to an unloaded, not-installed state, refreshes
 * its label and then runs the parent's failure callback.
 */
package app.backup;

import android.content.pm.PackageManager;

final class ResetPackagesRunnable implements Runnable {
    private PostClickRunnable task;

    ResetPackagesRunnable(PostClickRunnable task) {
        this.task = task;
    }

    @Override
    public final void run() {
        PackageManager pm = task.parent.activity.getPackageManager();
        // The state is cleared before updateLabel so the refreshed label reflects the reset rather
        // than stale package info.
        task.parent.owner.loaded = false;
        task.parent.owner.packageInfo = null;
        task.parent.owner.installed = false;
        task.parent.owner.updateLabel(pm, null, task.parent.activity);
        task.parent.onFailure.run();
    }
}
