/*
 * Replaces the current selection with each listed entry whose package is in the package map, has
 * no packageInfo and is not restorable. It then notifies the adapter so the list redraws.
 */
package app.backup;

import android.view.View;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

final class SelectWithApkListener implements View.OnClickListener {
    private Map packageMap;
    private InflatingArrayAdapter adapter;
    private BackupImportActivity activity;
    private Set selectedPackages;
    private ArrayList entries;

    SelectWithApkListener(final BackupImportActivity activity, final Set selectedPackages, final ArrayList entries, final Map packageMap, final InflatingArrayAdapter adapter) {
        this.activity = activity;
        this.selectedPackages = selectedPackages;
        this.entries = entries;
        this.packageMap = packageMap;
        this.adapter = adapter;
    }

    @Override
    public final void onClick(final View view) {
        // Because the set is cleared first, repeated clicks give the same selection instead of
        // adding to an earlier manual choice.
        this.selectedPackages.clear();
        // select known packages that are neither installed nor restorable
        for (final AppEntry appEntry : (ArrayList<AppEntry>) this.entries) {
            if (this.packageMap.containsKey(appEntry.packageName) && appEntry.packageInfo == null && !appEntry.isRestorable()) {
                this.selectedPackages.add(appEntry.packageName);
            }
        }
        this.adapter.notifyDataSetChanged();
    }
}
