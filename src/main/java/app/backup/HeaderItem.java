/*
 * A section title in the backup list, shown by its label.
 */
package app.backup;

public final class HeaderItem extends ListItem {

    private final String label;

    public HeaderItem(String s) {
        label = s;
    }

    @Override
    public final String toString() {
        return label;
    }

    @Override
    public final long getSize() {
        // Headers have no size, so callers must check the item type first.
        throw new RuntimeException();
    }
}
