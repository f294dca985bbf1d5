package app.backup;

import android.widget.CompoundButton;

/**
 * Keeps the shared selection in step with one row's checkbox. Because it is a set keyed by package
 * name, repeated adds or removes have no effect.
 */
final class ItemCheckListener implements CompoundButton.OnCheckedChangeListener {
    private PackageListAdapter adapter;
    private AppEntry appEntry;

    ItemCheckListener(final PackageListAdapter adapter, final AppEntry appEntry) {
        this.adapter = adapter;
        this.appEntry = appEntry;
    }

    @Override
    public final void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
        if (b) {
            this.adapter.selectedPackages.add(this.appEntry.packageName);
            return;
        }
        this.adapter.selectedPackages.remove(this.appEntry.packageName);
    }
}
