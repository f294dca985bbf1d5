/*
 * Only posts a PackageToastRunnable to the task's handler. The PackageManager kept here is read
 * from that runnable to resolve the label.
 */
package app.backup;

import android.content.pm.PackageManager;

final class PackageNameRunnable implements Runnable {
    final AppActionTask parent;
    final PackageManager packageManager;

    PackageNameRunnable(AppActionTask appActionTask, PackageManager pm) {
        this.parent = appActionTask;
        this.packageManager = pm;
    }

    @Override
    public final void run() {
        this.parent.handler.post(new PackageToastRunnable(this));
    }
}
