package app.backup;

import com.pridatia.TitaniumBackup.R;

/**
 * Helper class to update the {@code ProgressController} when a migration task
 * completes.
 *
 */
final class ProgressFinishTask implements Runnable {

    /** Associated migration context */
    private MigrationContext host;

    /**
     * Constructor (trivial)
     *
     * @param host The migration context
     */
    ProgressFinishTask(final MigrationContext host) {
        this.host = host;
    }

    /** {@inheritDoc} */
    @Override
    public final void run() {
        // Dismiss the progress dialog, show a notification and release the progress controller
        host.progress.handler.post(new DismissDialogTask(host.progress));
        int silentStyle = NotificationHelper.NotificationStyle.STYLE_SILENT;
        // The migrated entry's label is formatted into the text. 8 is passed through as given.
        host.progress.showToast(
                host.context.getString(R.string.migration_notificator_text, host.labeled.label),
                8,
                null);
        // Release comes last. The dismiss was only posted, so it may still run after release.
        host.progress.release();
    }
}
