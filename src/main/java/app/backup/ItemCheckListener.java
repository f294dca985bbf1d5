/*
 * Keeps a shared set of selected package names in step with a checkbox: the entry's package name
 * is added when the box is checked and removed when it is unchecked.
 */
package app.backup;

import android.widget.CompoundButton;

import java.util.Set;

final class ItemCheckListener implements CompoundButton.OnCheckedChangeListener {
    private Set selectedPackages;
    private AppEntry appEntry;

    ItemCheckListener(final PackageListAdapter adapter, final AppEntry appEntry) {
        this.selectedPackages = adapter.selectedPackages;
        this.appEntry = appEntry;
    }

    /**
     * Either constructor only keeps a reference to the adapter's selection set, so each change
     * lands directly in that set.
     */
    ItemCheckListener(ItemListAdapter adapter, AppEntry item) {
        this.selectedPackages = adapter.selected;
        this.appEntry = item;
    }

    @Override
    public final void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
        if (b) {
            this.selectedPackages.add(this.appEntry.packageName);
            return;
        }
        this.selectedPackages.remove(this.appEntry.packageName);
    }
}
