package app.backup;

import android.content.DialogInterface;

final class SelectionClickListener implements DialogInterface.OnClickListener {

    private BackupItemLongClickListener holder;

    SelectionClickListener(BackupItemLongClickListener holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        boolean selection;
        int startIndex, endIndex;
        // Items 0 and 2 cover the entries up to the index, items 1 and 3 those from it on;
        // items 0 and 1 select, items 2 and 3 deselect.
        switch (id) {
            case 0:
            case 2:
                startIndex = 0;
                endIndex = holder.index;
                selection = (id == 0);
                break;
            case 1:
            case 3:
                startIndex = holder.index;
                endIndex = holder.host.panel.items.size() - 1;
                selection = (id == 1);
                break;
            default:
                // Any other item id is unexpected and fails at once.
                throw new RuntimeException();
        }
        // Both ranges include the entry at the index itself, since endIndex is inclusive.
        for (int i = startIndex; i <= endIndex; i++) {
            AppEntry item = holder.host.panel.items.get(i);
            if (selection) {
                // Only entries that pass the current filter are selected. Deselecting removes
                // entries whatever the filter.
                if (BackupPanel.matchesFilter(holder.host.panel, item, holder.host.filterEnabled)) {
                    holder.host.panel.selected.add(item);
                }
            } else {
                holder.host.panel.selected.remove(item);
            }
        }
        BackupPanel panel = holder.host.panel;
        // Sorted before the adapter is notified, so the list redraws in the new order.
        panel.sortItems();
        panel.adapter.notifyDataSetChanged();
    }
}
