/*
 * Selects or deselects a contiguous range of the panel's items bounded by the holder's index,
 * chosen by a four-item menu, then re-sorts the panel and refreshes its adapter.
 */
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
                endIndex = holder.host.dialog.items.size() - 1;
                selection = (id == 1);
                break;
            default:
                throw new RuntimeException();
        }
        // Both bounds are inclusive, so the entry at the index is always included; with index 2
        // and five items, item 1 covers items 2 to 4. Selecting skips items the panel reports as
        // disabled, while deselecting removes every item in range.
        for (int i = startIndex; i <= endIndex; i++) {
            AppEntry item = holder.host.dialog.items.get(i);
            if (selection) {
                if (BackupPanel.isItemEnabled(holder.host.dialog, item, holder.host.toggle)) {
                    holder.host.dialog.selected.add(item);
                }
            } else {
                holder.host.dialog.selected.remove(item);
            }
        }
        BackupPanel panel = holder.host.dialog;
        panel.sortItems();
        panel.adapter.notifyDataSetChanged();
    }
}
