/*
 * Background thread that applies a result callback to a FifoPipe and stores the returned value in
 * slot 0 of a shared array, so a caller holding the same array can read it once the thread has
 * finished.
 */
package app.backup;

final class DecryptionThread extends Thread {
    private Object[] result;
    private BackupImportActivity.ResultCallback callback;
    private BackupImportActivity activity;
    private FifoPipe tempFile;

    DecryptionThread(final BackupImportActivity activity, final Object[] result, final BackupImportActivity.ResultCallback callback, final FifoPipe tempFile) {
        this.activity = activity;
        this.result = result;
        this.callback = callback;
        this.tempFile = tempFile;
    }

    @Override
    public final void run() {
        this.result[0] = this.callback.apply(this.tempFile);
    }
}
