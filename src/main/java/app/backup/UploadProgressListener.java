/*
 * Forwards upload progress to the sync callback, passing only the bytes sent and dropping the
 * total.
 */
package app.backup;

final class UploadProgressListener implements ApiRequest.ProgressListener
{
    private UploadTask task;

    UploadProgressListener(UploadTask p_task)
    {
        task = p_task;
    }

    @Override
    public final void onProgress(long p_numBytes, long p_totalBytes)
    {
		task.callback.onProgress(p_numBytes);
    }
}
