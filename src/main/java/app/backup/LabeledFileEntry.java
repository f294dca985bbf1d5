/*
 * A file entry with a display label and a flag that shows it as a directory, while the inherited
 * directory flag stays false. toString prints the label and the kind.
 */
package app.backup;

public final class LabeledFileEntry extends FileEntry {
    public final boolean showAsDirectory;
    public final String label;
    public LabeledFileEntry(String name, long size, String label, boolean showAsDirectory) {
        super(name, size, false);
        this.label = label;
        this.showAsDirectory = showAsDirectory;
    }
    @Override
    public String toString() {
        return "\"" + label + "\" [" + (showAsDirectory ? "directory" : "file") + "]";
    }
}
