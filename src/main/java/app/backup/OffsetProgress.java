/*
 * Adds a fixed offset to every progress value before passing it on, so offset 1000 and 200
 * transferred reports 1200. A null target makes calls do nothing; the source client is only
 * stored.
 */
package app.backup;

final class OffsetProgress implements ProgressListener {
    private long offset;
    private ProgressListener listener;
    private SwiftStorageClient source;
    OffsetProgress(SwiftStorageClient parent, ProgressListener target, long offset) {
        this.source = parent;
        this.listener = target;
        this.offset = offset;
    }

    @Override
    public void onProgress(long totalTransferred) {
        if (listener != null) listener.onProgress(offset + totalTransferred);
    }
}
