package app.backup;

import java.io.File;
import java.util.ArrayList;

/** Lists the paths in a yaffs image without extracting anything. */
final class FileListCollector implements ChmodHelper.EntryHandler {
    private final ArrayList<String> files;

    FileListCollector(ArrayList<String> files) {
        this.files = files;
    }

    @Override
    public final File getOutputFile(ChmodHelper.YaffsEntry entry) {
        return null;
    }

    @Override
    public final void onEntryProcessed(ChmodHelper.YaffsEntry entry) {
        files.add(entry.getPath());
    }
}
