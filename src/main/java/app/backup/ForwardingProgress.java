/*
 * Passes every progress value unchanged to the target listener and does nothing when the target is
 * null; the source client is only stored.
 */
package app.backup;

final class ForwardingProgress implements ProgressListener {
    private ProgressListener listener;
    private SwiftStorageClient source;
    ForwardingProgress(SwiftStorageClient parent, ProgressListener target) {
        this.source = parent;
        this.listener = target;
    }

    @Override
    public void onProgress(long totalTransferred) {
        if (listener != null) listener.onProgress(totalTransferred);
    }
}
