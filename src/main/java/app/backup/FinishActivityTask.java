/*
 * Runnable that finishes the given import activity; onCreate hands it to the missing-file-picker
 * dialog.
 */
package app.backup;

final class FinishActivityTask implements Runnable
{
    private BackupImportActivity activity;
    
    FinishActivityTask(final BackupImportActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.finish();
    }
}
