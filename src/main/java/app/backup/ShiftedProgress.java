/*
 * Adds a fixed offset to every progress value before passing it on, so offset 50 and 10 reported
 * gives 60. A null target is skipped; the source client is only stored.
 */
package app.backup;

final class ShiftedProgress implements ProgressListener {
    private ProgressListener listener;
    private SwiftStorageClient source;
    private long offset;
    ShiftedProgress(SwiftStorageClient parent, ProgressListener target, long offset) {
        this.listener = target;
        this.source = parent;
        this.offset = offset;
    }
    @Override
    public void onProgress(long totalTransferred) {
        if (listener != null) listener.onProgress(totalTransferred + offset);
    }
}
