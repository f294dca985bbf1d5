/*
 * Orders app entries alphabetically by name, ignoring letter case.
 */
package app.backup;

import java.util.Comparator;

final class NameComparator implements Comparator<AppEntry> {
    @Override
    public final int compare(AppEntry o1, AppEntry o2) {
        return o1.name.compareToIgnoreCase(o2.name);
    }
}
