/*
 * Runs once removal is confirmed: it first runs the listener's onSuccess, then either shows the
 * latest-backup dialog for system apps or builds and runs an install task with the listener's
 * Handler. ResetPackagesRunnable is passed along as the follow-up.
 */
package app.backup;

import android.os.Handler;

final class PostClickRunnable implements Runnable {
    final BackupClickListener2 parent;
    private Handler handler;

    PostClickRunnable(BackupClickListener2 parent, Handler handler) {
        this.parent = parent;
        this.handler = handler;
    }

    @Override
    public final void run() {
        this.parent.onSuccess.run();
        ResetPackagesRunnable mRunnable = new ResetPackagesRunnable(this);
        if (this.parent.owner.isSystemApp()) {
            AppActionDialog.showLatestBackupDialog(this.parent.owner, mRunnable, this.parent.options, this.parent.activity);
            return;
        }

        AddonInstaller.createInstallTask(this.parent.owner, mRunnable, this.parent.activity, this.parent.options, this.handler).run();
    }
}
