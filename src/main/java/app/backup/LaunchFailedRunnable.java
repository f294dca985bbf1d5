/*
 * Shows a toast naming the app that could not be launched. The label comes from
 * AppEntry.loadLabelByName for the owning task's package. LaunchAppRunnable posts this to the
 * task's handler.
 */
package app.backup;

import android.content.Context;
import android.content.pm.PackageManager;

final class LaunchFailedRunnable implements Runnable {
    private LaunchAppRunnable owner;
    private PackageManager packageManager;

    LaunchFailedRunnable(LaunchAppRunnable launchAppRunnable, PackageManager pm) {
        this.owner = launchAppRunnable;
        this.packageManager = pm;
    }

    @Override
    public final void run() {
        Context context = this.owner.owner.context;
        String label = AppEntry.loadLabelByName(this.owner.owner.packageName, this.packageManager);
        ToastHelper.showToast(context.getString(2131165742, label), 1);
    }
}
