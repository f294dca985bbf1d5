package app.backup;

import android.os.Handler;

import com.pridatia.TitaniumBackup.R;

/**
 * Runs the operation of the parent listener and reports a failure
 */
final class MigrationFailureReporter implements Runnable {
    /** The listener that created this task */
    private MigrationConfirmListener parent;

    /**
     * Constructor
     *
     * @param parent The listener that created this task
     */
    MigrationFailureReporter(final MigrationConfirmListener parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        // new Handler() needs a Looper on the current thread, so run must be called on such a
        // thread or the constructor throws.
        final Handler handler = new Handler();
        final boolean success = AddonInstaller.installWithOptions(
                parent.manager,
                parent.options,
                parent.onConfirm,
                parent.activity,
                handler);

        // Display a toast if the operation failed
        if (!success) {
            final DialogProgressDisplay display = parent.notifier;
            final String msg = parent.activity.getString(R.string.title_error);
            // The toast goes through the notifier's handler, not the one created above.
            display.handler.post(new ShowToastTask(display, msg));
        }
    }
}
