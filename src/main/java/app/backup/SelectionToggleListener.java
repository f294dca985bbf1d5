package app.backup;

import android.view.View;

import java.util.Iterator;

/**
 * Inverts the selection. An unselected item is added only when access$400 accepts it with the
 * filter.
 */
final class SelectionToggleListener implements View.OnClickListener {
    private AppSelectionDialog2 host;
    private Dialogs filter;

    SelectionToggleListener(AppSelectionDialog2 host, Dialogs filter) {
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
            } else if (AppSelectionDialog2.access$400(this.host, item, this.filter)) {
                this.host.selected.add(item);
            }
        }
        AppSelectionDialog2 appSelectionDialog2 = this.host;
        // Items are re-sorted before the adapter is notified, so the list redraws in the new
        // order.
        appSelectionDialog2.sortItems();
        appSelectionDialog2.adapter.notifyDataSetChanged();
    }
}
