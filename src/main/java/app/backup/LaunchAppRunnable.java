/*
 * Launches the owning task's package through the launch intent from PackageManager. When no intent
 * exists, a LaunchFailedRunnable is posted to the task's handler to report it.
 */
package app.backup;

import android.content.Intent;
import android.content.pm.PackageManager;

final class LaunchAppRunnable implements Runnable {
    final AppActionTask owner;

    LaunchAppRunnable(AppActionTask appActionTask) {
        this.owner = appActionTask;
    }

    @Override
    public final void run() {
        boolean appIsPresent = false;
        PackageManager pm = this.owner.context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(this.owner.packageName);
        // getLaunchIntentForPackage returns null when the package has no launchable activity or is
        // not installed.
        if (intent != null) {
            appIsPresent = true;
        }

        if (appIsPresent)
            this.owner.context.startActivity(intent);
        else
            this.owner.handler.post(new LaunchFailedRunnable(this, pm));
    }
}
