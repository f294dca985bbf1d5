/*
 * Used by BoxProvider.uploadFile to send a local file to Box: it opens the file's input stream and
 * posts it, under the file's name, to the "/files/content" endpoint of the resolver's base URL
 * with the provider's folderId as parent, reporting progress through UploadProgressListener. The
 * outcome reaches the waiting caller through the BlockingResult.
 */
package app.backup;

import android.util.Log;

import java.io.InputStream;
import java.util.Locale;

final class UploadTask implements Runnable
{
	private StorageFile source;
	private BlockingResult<CloudSync.TransferStatus> result;
	private BoxProvider owner;
	final CloudSync.ProgressListener callback;

	UploadTask(BoxProvider p_owner, StorageFile p_file, CloudSync.ProgressListener p_callback, BlockingResult<CloudSync.TransferStatus> p_result)
	{
		owner = p_owner;
		source = p_file;
		callback = p_callback;
		result = p_result;
	}

	@Override
	public final void run()
	{
		InputStream inputStream;
		FilesPathResolver resolver;
		UploadResult.ParentFolderUploadRequest request;
		BoxFile boxFile;

        try
		{
            inputStream = source.openInput();
            resolver = new FilesPathResolver(owner.session);
            // owner.folderId comes from FolderLoadTask, so listEntries must have opened the target
            // folder first; otherwise the upload uses whatever folder id was stored last.
            request = new UploadResult.ParentFolderUploadRequest(inputStream, source.getName2(), owner.folderId, String.format(Locale.ENGLISH, "%s/files/content", resolver.baseUrl), resolver.session);
            request.setProgressListener(new UploadProgressListener(this));
            boxFile = request.sendAndParse();
            Log.i(BoxProvider.TAG, "Successfully uploaded file \"" + source.getName2() + "\" to Box.");
			result.addResult(CloudSync.TransferStatus.SUCCESS);
		}
        catch(ApiException ignored)
        {
            Log.e(BoxProvider.TAG, "Failed to upload file \"" + source.getName2() + "\" to Box.", ignored);

            // Only API errors are caught here, and they are reported as FAILED_SERVER_ERROR.
            synchronized(result.queue)
            {
                result.queue.add(CloudSync.TransferStatus.FAILED_SERVER_ERROR);
                result.queue.notifyAll();
            }
        }
	}
}
