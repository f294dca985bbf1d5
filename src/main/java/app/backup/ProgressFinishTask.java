package app.backup;

import com.pridatia.TitaniumBackup.R;

/**
 * Helper class to update the {@code ProgressController} when a migration task
 * completes.
 *
 */
final class ProgressFinishTask implements Runnable {

    /** Associated migration context */
    private ActivityAppTask host;

    /**
     * Constructor (trivial)
     *
     * @param host The migration context
     */
    ProgressFinishTask(final ActivityAppTask host) {
        this.host = host;
    }

    /** {@inheritDoc} */
    @Override
    public final void run() {
        // Dismiss the progress dialog, show a notification and release the progress controller
        host.owner.handler.post(new DismissDialogTask(host.owner));
        int silentStyle = NotificationHelper.NotificationStyle.STYLE_SILENT;
        // The migrated entry's label is formatted into the text. 8 is passed through as given.
        host.owner.showToast(
                host.activity.getString(R.string.migration_notificator_text, host.app.label),
                8,
                null);
        // Release comes last. The dismiss was only posted, so it may still run after release.
        host.owner.release();
    }
}
