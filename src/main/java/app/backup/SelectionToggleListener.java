/*
 * Inverts the panel's selection. Each selected item is deselected, and each unselected item is
 * added only if isItemEnabled allows it under the given filter. The items are then re-sorted and
 * the list redrawn.
 */
package app.backup;

import android.view.View;

import java.util.Iterator;

final class SelectionToggleListener implements View.OnClickListener {
    private BackupPanel host;
    private RadioGroupView filter;

    SelectionToggleListener(BackupPanel host, RadioGroupView filter) {
        this.host = host;
        this.filter = filter;
    }

    @Override
    public final void onClick(View v) {
        Iterator it = this.host.items.iterator();
        while (it.hasNext()) {
            AppEntry item = (AppEntry) it.next();
            if (this.host.selected.contains(item)) {
                this.host.selected.remove(item);
            } else if (BackupPanel.isItemEnabled(this.host, item, this.filter)) {
                this.host.selected.add(item);
            }
        }
        BackupPanel appSelectionDialog2 = this.host;
        appSelectionDialog2.sortItems();
        appSelectionDialog2.adapter.notifyDataSetChanged();
    }
}
