/*
 * Begins preparing one app for restore. It posts an initializing dialog with the app's label
 * through the owner's handler. It then either runs AfterCheckRunnable at once or first passes the
 * app through ProcessManager.confirmAndKill with this.mode.
 */
package app.backup;

import android.app.Activity;
import android.content.SharedPreferences;

final class PrepareRunnable extends DeferredTask {

    final Activity activity;
    final AppEntry app;
    final SharedPreferences prefs;
    final Runnable onDone;
    private int mode;

    PrepareRunnable(final Activity activity, final AppEntry app, final SharedPreferences prefs,
            final Runnable onDone, final int mode) {
        this.activity = activity;
        this.app = app;
        this.prefs = prefs;
        this.onDone = onDone;
        this.mode = 2;
    }

    @Override
    public final void run() {
        final ProgressController host = this.owner;
        final String message = this.activity.getString(R.string.restore_progress_initializing);
        final String label = this.app.label;
        final Activity activity = this.activity;
        host.progress = 3;
        host.handler.post(new ShowDialogTask(host, activity, message, label, 3, null));

        // needsLogcat is true only when the process-control preference is on and LicenseChecker is
        // initialized; it is passed on to AfterCheckRunnable.
        final boolean needsLogcat = PrefUtils.getBackupUseProcessControl(this.prefs)
                && LicenseChecker.isInitialized();
        final Runnable next = new AfterCheckRunnable(this, needsLogcat);
        // When needsLogcat is true, ProcessManager is skipped and the follow-up runs on the
        // current thread.
        if (needsLogcat) {
            next.run();
            return;
        }
        ProcessManager.confirmAndKill(this.app, this.mode, next, null, null);
    }
}
