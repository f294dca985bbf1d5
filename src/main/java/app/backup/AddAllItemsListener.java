/*
 * Click handler that adds every app entry to the owning panel's selection, re-sorts it and
 * refreshes the list adapter.
 */
package app.backup;

import android.view.View;

import com.pridatia.TitaniumBackup.MainActivity;

final class AddAllItemsListener implements View.OnClickListener {
    private BackupPanel owner;

    AddAllItemsListener(final BackupPanel builder) {
        this.owner = builder;
    }

    @Override
    public final void onClick(final View view) {
        for (final AppEntry packageInfo : MainActivity.getAppEntries()) {
            owner.selected.add(packageInfo);
        }

        // Sorting comes before the notify so the list redraws once, already in its final order.
        owner.sortItems();
        owner.adapter.notifyDataSetChanged();
    }
}
