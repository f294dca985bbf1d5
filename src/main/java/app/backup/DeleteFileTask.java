/*
 * Run through BlockingResult.postAndWait by BoxProvider.deleteEntry, it executes a request built
 * for the item's Box file URL, found by its remote id, and reports true on success or false on an
 * API error to the waiting caller.
 */
package app.backup;

import android.util.Log;

final class DeleteFileTask implements Runnable
{
    private BoxProvider.BoxItem file;
    private BlockingResult<Boolean> result;
    private BoxProvider owner;

    DeleteFileTask(BoxProvider p_owner, BoxProvider.BoxItem p_boxItem, BlockingResult<Boolean> p_result)
    {
        owner = p_owner;
        file = p_boxItem;
        result = p_result;
    }

    @Override
    public final void run()
    {
        FilesPathResolver resolver;
        String fileId;
        BoxObject response;

        try {
            resolver = new FilesPathResolver(owner.session);
            fileId = file.remoteId;
            response = new UploadResult.UploadRequestBuilder(fileId, resolver.getFileUrl(fileId), resolver.session).execute();
            result.addResult(true);
        } 
        catch(ApiException ignored)
        {
            Log.e(BoxProvider.TAG, "Failed to delete file from Box: \"" + file.name + "\"");

            Boolean deleted = false;

            // The failure value is pushed straight into the result queue under its lock and
            // waiters are notified, so the caller wakes with false.
            synchronized(result.queue)
            {
                result.queue.add(deleted);
                result.queue.notifyAll();
            }
        }
    }
}
