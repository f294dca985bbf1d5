package app.backup;

import java.util.Comparator;

/** The panel's "inverse order" box: the items' base order (IndexComparator) reversed. */
final class BackupDateComparator implements Comparator<AppEntry> {
    private final IndexComparator index;

    BackupDateComparator(BackupPanel panel) {
        index = new IndexComparator(panel);
    }

    @Override
    public final int compare(AppEntry left, AppEntry right) {
        return index.compare(right, left);
    }
}
