/*
 * Runnable that installs a package from an archive file through PackageActions.install, handing it
 * a list of cleanup tasks that starts with a BackupTaskCleanup for this task. An IOException or
 * InterruptedException is printed and onFailure runs; a normal return skips onFailure.
 */
package app.backup;

import android.app.Activity;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Vector;

final class BackupTask implements Runnable {
    /**
     * The fields are package-private so BackupTaskCleanup can read them.
     */
    final String archivePath;
    final Map extras;
    final AppEntry app;
    final SharedPreferences prefs;
    final int requestCode;
    final Activity activity;
    final Runnable onFailure;

    BackupTask(String archivePath, Map extras, AppEntry app, SharedPreferences prefs, int requestCode, Activity activity, Runnable onFailure) {
        this.archivePath = archivePath;
        this.extras = extras;
        this.app = app;
        this.prefs = prefs;
        this.requestCode = requestCode;
        this.activity = activity;
        this.onFailure = onFailure;
    }

    @Override
    public final void run() {
        Vector<Runnable> cleanupTasks = new Vector<Runnable>();
        cleanupTasks.add(new BackupTaskCleanup(this));
        try {
            PackageActions.install(app.packageName, new File(archivePath), false, false, activity, cleanupTasks);
            // OK
            return;
        } catch(final IOException e) {
            e.printStackTrace();
        } catch(final InterruptedException e) {
            e.printStackTrace();
        }
        onFailure.run();
    }
}
