/*
 * Opens the last folder of a sync path and lists its files for BoxProvider.listEntries. It finds
 * or creates the named folder under parentId the same way FolderCreateTask does, stores its id in
 * the provider for later uploads, then maps each file's name to a BoxItem holding its size and Box
 * id. Subfolders are left out of the map, and an API failure yields null.
 */
package app.backup;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class FolderLoadTask implements Runnable
{
	private BoxProvider owner;
	private String parentId;
	private String folderName;
	private BlockingResult<Map<String, BoxProvider.BoxItem>> result;

	FolderLoadTask(BoxProvider p_owner, String p_parentId, String p_folderName, BlockingResult<Map<String, BoxProvider.BoxItem>> p_result)
	{
		owner = p_owner;
		parentId = p_parentId;
		folderName = p_folderName;
		result = p_result;
	}

	@Override
	public final void run()
	{
        ArrayList<BoxEntry> items;
        BoxFolder boxFolder = null;
        BoxFolder folderInfo;
        Map<String, BoxProvider.BoxItem> entries;
        BoxFile boxFile;

        try
        {
            items = owner.listItems(parentId);

            for(BoxEntry entry : items)
            {
                if(!(entry instanceof BoxFolder) || !folderName.equals(entry.getName()))
                {
                    continue;
                }

                boxFolder = (BoxFolder)entry;
                break;
            }

            if(boxFolder == null)
            {
                Log.i(BoxProvider.TAG, "Box folder \"" + folderName + "\" does not exist => Will create it.");

                folderInfo = new FolderRequestFactory(owner.session).createFolderRequest(parentId, folderName).execute();
                boxFolder = folderInfo;
            }

            // The id is saved before the second listing, so if that listing fails the provider
            // keeps this folder id while the caller gets null.
            owner.folderId = boxFolder.getId();
            items = owner.listItems(boxFolder.getId());

            entries = new HashMap<String, BoxProvider.BoxItem>();

            for(BoxEntry entry : items)
            {
                if(!(entry instanceof BoxFile))
                {
                    continue;
                }

                boxFile = (BoxFile)entry;
                // Keys are file names, so of two files with the same name only the one listed
                // later remains.
                entries.put(boxFile.getName(), new BoxProvider.BoxItem(boxFile.getName(), boxFile.getSize(), boxFile.getId()));
            }

            result.addResult(entries);
        }
        catch(ApiException ignored)
        {
            Log.e(BoxProvider.TAG, "Failed to create Box folder: \"" + folderName + "\"", ignored);

            synchronized(result.queue)
            {
                result.queue.add(null);
                result.queue.notifyAll();
            }
        }
    }
}
