/*
 * Orders AppEntry objects ascending by the integer each maps to in the panel's indexMap, read at
 * comparison time. An entry missing from the map counts as -1, so it sorts before every entry
 * mapped to a non-negative index.
 */
package app.backup;

import java.util.Comparator;

final class IndexComparator implements Comparator {

    private BackupPanel source;

    IndexComparator(BackupPanel source) {
        this.source = source;
    }

    @Override
    public final int compare(Object left, Object right) {
        AppEntry app1 = (AppEntry) left;
        AppEntry app2 = (AppEntry) right;
        Integer sortValue1 = (Integer) source.indexMap.get(app1);
        Integer sortValue2 = (Integer) source.indexMap.get(app2);
        int index1 = (sortValue1 != null) ? sortValue1.intValue() : -1;
        int index2 = (sortValue2 != null) ? sortValue2.intValue() : -1;
        if (index1 < index2) {
            return -1;
        }
        return (index1 == index2) ? 0 : 1;
    }
}
