/*
 * Entry handler that records the path of every entry that has a parent, so the root is skipped,
 * into the shared list. It returns no output file for any entry.
 */
package app.backup;

import java.io.File;
import java.util.ArrayList;

final class EntryCollector implements ChmodHelper.EntryHandler
{
    private ArrayList entries;
    
    EntryCollector(final ArrayList entries) {
        this.entries = entries;
    }
    
    @Override
    public final File getOutputFile(final ChmodHelper.YaffsEntry yaffsEntry) {
        return null;
    }
    
    @Override
    public final void onEntryProcessed(final ChmodHelper.YaffsEntry yaffsEntry) {
        if (yaffsEntry.parent != null) {
            this.entries.add(yaffsEntry.getPath());
        }
    }
}
