package app.backup;

import android.app.Activity;
import android.content.DialogInterface;

/** Click listener that asks to kill the app's process and then runs the operation */
final class MigrationConfirmListener implements DialogInterface.OnClickListener {

    /** The app entry */
    final AppEntry manager;

    /** The archive entry */
    final ArchiveCache.ArchiveEntry options;

    /** The task passed on to the operation */
    final Runnable onConfirm;

    /** The calling activity */
    final Activity activity;

    /** The display used to report a failure */
    final DialogProgressDisplay notifier;

    /** The task to run on cancellation */
    private Runnable onCancel;

    /**
     * Constructor (trivial)
     *
     * @param manager The app entry
     * @param options The archive entry
     * @param onConfirm The task passed on to the operation
     * @param activity The calling activity
     * @param notifier The display used to report a failure
     * @param onCancel The task to run on cancellation
     */
    MigrationConfirmListener(final AppEntry manager,
                             final ArchiveCache.ArchiveEntry options,
                             final Runnable onConfirm,
                             final Activity activity,
                             final DialogProgressDisplay notifier,
                             final Runnable onCancel) {
        // Arguments are kept as given. MigrationFailureReporter later reads manager, options,
        // onConfirm, activity and notifier from this object.
        this.manager = manager;
        this.options = options;
        this.onConfirm = onConfirm;
        this.activity = activity;
        this.notifier = notifier;
        this.onCancel = onCancel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Runs the operation once the process has been handled
        final Runnable onSuccess = new MigrationFailureReporter(this);

        // The clicked button is not checked, so every button wired to this listener starts the
        // same flow. onSuccess runs the install and its failure toast.
        ProcessManager.confirmAndKill(
                manager,
                ProcessManager.KillPolicy.ASK,
                onSuccess,
                onCancel,
                activity);
    }
}
