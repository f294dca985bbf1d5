/*
 * Forwards download progress to the sync callback, passing only the byte count and dropping the
 * total.
 */
package app.backup;

final class DownloadProgressListener implements ApiRequest.ProgressListener
{
    private DownloadTask task;

    DownloadProgressListener(DownloadTask p_task)
    {
        task = p_task;
    }

    @Override
    public final void onProgress(long p_numBytes, long p_totalBytes)
    {
        task.callback.onProgress(p_numBytes);
    }
}
