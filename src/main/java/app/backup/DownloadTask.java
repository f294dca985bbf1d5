/*
 * Used by BoxProvider.downloadFile to stream a Box file's content into local storage: it opens an
 * output stream on the target file, requests the item's file URL plus "/content" into it, and
 * reports progress through DownloadProgressListener to the callback field. The outcome goes back
 * to the waiting caller through the BlockingResult.
 */
package app.backup;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

final class DownloadTask implements Runnable
{
    private BoxProvider.BoxItem file;
    private StorageFile source;
    private BlockingResult<CloudSync.Outcome> result;
    private BoxProvider owner;
    /**
     * Package-visible so DownloadProgressListener can forward progress to it.
     */
    final CloudSync.ProgressListener callback;

    DownloadTask(BoxProvider p_owner, CloudSync.ProgressListener p_callback, StorageFile p_file, BoxProvider.BoxItem p_boxItem, BlockingResult<CloudSync.Outcome> p_result)
    {
        owner = p_owner;
        callback = p_callback;
        source = p_file;
        file = p_boxItem;
        result = p_result;
    }

    @Override
    public final void run()
    {
        FilesPathResolver resolver;
        OutputStream outputStream;
        UploadResult.StreamUploadRequest request;
        BoxObject response;
        ApiRequest.ProgressListener progressListener = new DownloadProgressListener(this);

        // An IOException anywhere in this block is reported as FAILED_NETWORK_ERROR and an API
        // error as FAILED_SERVER_ERROR.
        try
        {
            resolver = new FilesPathResolver(owner.session);
            outputStream = source.openOutputStream2("application/octet-stream");
            request = new UploadResult.StreamUploadRequest(outputStream, resolver.getFileUrl(file.remoteId) + "/content", resolver.session);
            request.setProgressListener(progressListener);
            response = request.execute();
            result.addResult(CloudSync.Outcome.SUCCESS);
        }
        catch(ApiException ignored)
        {
            Log.e(BoxProvider.TAG, "Failed to download file from Box: " + file.name, ignored);

            // Failure outcomes are added to the queue directly under its lock, with notifyAll
            // waking the waiting caller.
            synchronized(result.queue)
            {
                result.queue.add(CloudSync.Outcome.FAILED_SERVER_ERROR);
                result.queue.notifyAll();
            }
        }
        catch(IOException ignored)
        {
            Log.e(BoxProvider.TAG, "Failed to download file from Box: " + file.name, ignored);

            synchronized(result.queue)
            {
                result.queue.add(CloudSync.Outcome.FAILED_NETWORK_ERROR);
                result.queue.notifyAll();
            }
        }
    }
}
