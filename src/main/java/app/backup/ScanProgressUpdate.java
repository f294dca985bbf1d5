package app.backup;

/** Shows the scan's progress and the folder being scanned. */
final class ScanProgressUpdate implements Runnable {
    private final BackupFolderPreference.ScanState state;
    private final StorageFile dir;
    private final int progress;

    ScanProgressUpdate(BackupFolderPreference.ScanState state, StorageFile dir, int progress) {
        this.state = state;
        this.dir = dir;
        this.progress = progress;
    }

    @Override
    public final void run() {
        state.progressDialog.setProgress(progress);
        state.progressDialog.setMessage(dir.getDisplayPath());
    }
}
