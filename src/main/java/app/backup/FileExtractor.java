package app.backup;

import java.io.File;
import java.util.ArrayList;

/**
 * Extracts from a yaffs image the listed paths (as "data" + entry path), what lies under them and
 * the folders above them.
 */
final class FileExtractor implements ChmodHelper.EntryHandler {
    private final ArrayList<String> files;
    private final File outputPath;

    FileExtractor(ArrayList<String> files, File outputPath) {
        this.files = files;
        this.outputPath = outputPath;
    }

    @Override
    public final File getOutputFile(ChmodHelper.YaffsEntry entry) {
        String path = "data" + entry.getPath();
        for (String file : files) {
            if (path.equals(file) || path.startsWith(file + "/") || file.startsWith(path + "/")) return outputPath;
        }
        return null;
    }

    @Override
    public final void onEntryProcessed(ChmodHelper.YaffsEntry entry) {
    }
}
