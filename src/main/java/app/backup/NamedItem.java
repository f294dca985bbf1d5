/*
 * A list row for a path with a size, shown by its label rather than by its path.
 */
package app.backup;

public final class NamedItem extends ListItem {
    
    public final String label, path;
    public final long size;
    
    public NamedItem(long length, String path, String label) {
        size = length;
        this.path = path;
        this.label = label;
    }

    @Override
    public final String toString() {
        return label;
    }

    @Override
    public final long getSize() {
        return size;
    }

}
