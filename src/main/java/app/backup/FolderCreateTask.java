/*
 * Resolves one path segment for BoxProvider.listEntries: it returns the id of the child folder
 * with the given name under parentId, creating that folder when none exists. The id goes back
 * through the BlockingResult, with null standing for an API failure.
 */
package app.backup;

import android.util.Log;

import java.util.ArrayList;

final class FolderCreateTask implements Runnable
{
	private BoxProvider owner;
	private String parentId;
	private String folderName;
	private BlockingResult<String> result;

	FolderCreateTask(BoxProvider p_owner, String p_parentId, String p_folderName, BlockingResult<String> p_result)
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

        try
        {
            items = owner.listItems(parentId);

            for(BoxEntry entry : items)
            {
                // Only folders whose name matches exactly count; a file with the same name is
                // skipped, and the first matching folder is taken.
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

                // Creation happens only after the full listing of the parent found no match.
                folderInfo = new FolderRequestFactory(owner.session).createFolderRequest(parentId, folderName).execute();
                boxFolder = folderInfo;
            }

            result.addResult(boxFolder.getId());
        }
        catch(ApiException ignored)
        {
            Log.e(BoxProvider.TAG, "Failed to create Box folder!", ignored);

            synchronized(result.queue)
            {
                result.queue.add(null);
                result.queue.notifyAll();
            }
        }
    }
}
