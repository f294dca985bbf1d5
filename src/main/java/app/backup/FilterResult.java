package app.backup;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.HashSet;
import java.util.SortedMap;

/**
 * The app list filter in force: the dialog's choices, the packages of the chosen labels and the search text.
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

    /** The dialog's choices, label membership, then the search text against the app name and/or the package name. */
    public boolean accepts(AppEntry app) {
        if (!choicesAccept(app)) return false;
        if (!labelsFilterEmpty && !allowedPackages.contains(app.packageName)) return false;
        String text = filter.searchText;
        if (text == null || text.length() == 0) return true;
        boolean inName = String.valueOf(app.label).toLowerCase().contains(text);
        boolean inPackage = app.packageName.toLowerCase().contains(text);
        if (filter.matchAppAndPackage) return inName || inPackage;
        return filter.matchAppName && inName || filter.matchPackage && inPackage;
    }

    /**
     * Each pair of choices shows both kinds in its default state (System, Frozen, Up to date) and
     * keeps one kind with its other choice (User, Enabled, Outdated); Backed up and No backup yet
     * each keep their kind; hidden apps show only when asked for.
     */
    private boolean choicesAccept(AppEntry app) {
        if (app.system && (filter.showUserApps || !filter.showSystemApps)) return false;
        if (app.frozen && (filter.showEnabledApps || !filter.showDisabledApps)) return false;
        SortedMap<Long, ArchiveCache.ArchiveEntry> backups = ArchiveCache.getArchives(app.packageName);
        Long latest = FilterDialog.findLastMatchingKey(backups, filter);
        if (latest == null ? filter.showWithBackup : filter.showWithoutBackup) return false;
        // Outdated: the installed version is newer than the one in the latest backup.
        PropertyCache backup = latest == null || app.packageInfo == null ? null : ArchiveCache.getDescriptor(backups.get(latest));
        Integer backupVersion = backup == null ? null : ActivityNavigator.parseIntOrNull(backup.getValue("app_version_code"));
        boolean outdated = backupVersion != null && app.packageInfo.versionCode > backupVersion;
        if (!outdated && (filter.showOutdated || !filter.showUpdated)) return false;
        return filter.showHidden || app.packageInfo == null || (app.packageInfo.applicationInfo.privateFlags & ApplicationInfo.PRIVATE_FLAG_HIDDEN) == 0;
    }
}
