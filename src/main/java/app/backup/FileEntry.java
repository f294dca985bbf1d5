/*
 * Holds a listing entry's fixed name, size and directory flag; blockSizes stays mutable and starts
 * unset.
 */
package app.backup;

public class FileEntry {
    public final boolean directory;
    public final String name;
    public final long size;
    public long[] blockSizes;
    public FileEntry(String name, long size, boolean isDirectory) {
        this.name = name;
        this.size = size;
        this.directory = isDirectory;
    }
}
