package app.backup;

import android.view.View;

import java.util.ArrayList;
import java.util.Set;

/**
 * Adds every listed package to the selection without clearing it first. Names already present
 * stay, since the set ignores duplicates.
 */
final class SelectAllListener implements View.OnClickListener {
    private InflatingArrayAdapter adapter;
    private android.app.Activity activity;
    private ArrayList entries;
    private Set selectedPackages;

    SelectAllListener(final android.app.Activity activity, final ArrayList entries, final Set selectedPackages, final InflatingArrayAdapter adapter) {
        this.activity = activity;
        this.entries = entries;
        this.selectedPackages = selectedPackages;
        this.adapter = adapter;
    }

    @Override
    public final void onClick(final View view) {
        for (final AppEntry appEntry : (ArrayList<AppEntry>) this.entries) {
            this.selectedPackages.add(appEntry.packageName);
        }
        // Redraws rows so the checkboxes show the new selection.
        this.adapter.notifyDataSetChanged();
    }
}
