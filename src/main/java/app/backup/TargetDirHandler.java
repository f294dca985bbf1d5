/*
 * Entry handler that picks which entries get extracted. An entry is sent to targetDir when "data"
 * plus its path is a parent of, equal to, or a child of any listed path; otherwise getOutputFile
 * returns null. Processed entries are ignored.
 */
package app.backup;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

final class TargetDirHandler implements ChmodHelper.EntryHandler
{
    private File targetDir;
    private ArrayList entryPaths;
    
    TargetDirHandler(final ArrayList entryPaths, final File targetDir) {
        this.entryPaths = entryPaths;
        this.targetDir = targetDir;
    }
    
    @Override
    public final File getOutputFile(final ChmodHelper.YaffsEntry yaffsEntry) {
        final String string = "data" + yaffsEntry.getPath();
        final Iterator<String> iterator = this.entryPaths.iterator();
        while (iterator.hasNext()) {
            final String next = iterator.next();
            // Appending "/" keeps "data/app/x" from matching "data/app/xy". If the list holds
            // "data/app/x", the paths "data/app", "data/app/x" and "data/app/x/lib" are all
            // extracted.
            if (next.startsWith(string + "/")) {
                Log.i(ChmodHelper.TAG, "Will extract (parent): " + string);
                return this.targetDir;
            }
            if (string.equals(next)) {
                Log.i(ChmodHelper.TAG, "Will extract (itself): " + string);
                return this.targetDir;
            }
            if (!string.startsWith(next + "/")) {
                continue;
            }
            Log.i(ChmodHelper.TAG, "Will extract (child): " + string);
            return this.targetDir;
        }
        return null;
    }
    
    @Override
    public final void onEntryProcessed(final ChmodHelper.YaffsEntry yaffsEntry) {
    }
}
