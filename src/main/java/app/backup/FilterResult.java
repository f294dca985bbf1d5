package app.backup;

import android.content.Context;

import java.util.HashSet;

/**
 * The app list filter in force: the packages of the chosen labels and the search text.
 */
public final class FilterResult {
    private final FilterDialog.FilterSettings filter;
    private final HashSet<String> allowedPackages;
    private final boolean labelsFilterEmpty;
    private final String labelNames;

    public FilterResult(Context context, FilterDialog.FilterSettings filter, HashSet<String> allowedPackages, boolean useLabels,
                        boolean labelsFilterEmpty, boolean selectedEmpty, String labelNames) {
        this.filter = filter;
        this.allowedPackages = allowedPackages;
        this.labelsFilterEmpty = labelsFilterEmpty;
        this.labelNames = labelNames;
    }

    /** Names of the labels in use ("" when labels do not filter). */
    public String getTag() {
        return labelsFilterEmpty ? "" : labelNames;
    }

    /** The apps this filter accepts. */
    public java.util.ArrayList<AppEntry> filterItems(Iterable<AppEntry> apps) {
        java.util.ArrayList<AppEntry> r = new java.util.ArrayList<AppEntry>();
        for (AppEntry app : apps) if (accepts(app)) r.add(app);
        return r;
    }

    /** Label membership, then the search text against the app name and/or the package name. */
    public boolean accepts(AppEntry app) {
        if (!labelsFilterEmpty && !allowedPackages.contains(app.packageName)) return false;
        String text = filter.searchText;
        if (text == null || text.length() == 0) return true;
        boolean inName = String.valueOf(app.label).toLowerCase().contains(text);
        boolean inPackage = app.packageName.toLowerCase().contains(text);
        if (filter.matchAppAndPackage) return inName || inPackage;
        return filter.matchAppName && inName || filter.matchPackage && inPackage;
    }
}
