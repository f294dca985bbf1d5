package app.backup;

import android.widget.CompoundButton;

/**
 * Mirrors each checkbox change into the adapter's shared selection set, keyed by package name.
 */
final class ItemCheckListener implements android.widget.CompoundButton.OnCheckedChangeListener {
    private ItemListAdapter adapter;

    private AppEntry item;

    ItemCheckListener(ItemListAdapter adapter, AppEntry item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Repeated checks or unchecks leave the set as it is.
        if (isChecked) {
            this.adapter.selected.add(this.item.packageName);
        } else {
            this.adapter.selected.remove(this.item.packageName);
        }

    }
}
