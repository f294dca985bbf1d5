/*
 * Dismisses the owner's progress dialog, then shows an AlertDialog listing the map's StorageFile
 * values in key order. Each value becomes a FolderItem tagged with the upper half of its key. The
 * title reports either the empty case or the item count.
 */
package app.backup;

import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.Set;
import java.util.SortedMap;

final class ShowItemsDialogTask extends SafeRunnable {
    AlertDialog dialog;
    final ScanThread2 owner;
    private SortedMap items;

    ShowItemsDialogTask(ScanThread2 owner, SortedMap map) {
        this.owner = owner;
        this.items = map;
    }

    @Override
    public final void doWork() {
        this.owner.progressDialog.dismiss();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.owner.owner.getContext());
        ArrayList halves = new ArrayList();
        for (Long key : (Set<Long>) this.items.keySet()) {
            StorageFile file = (StorageFile) this.items.get(key);
            // the upper 32 bits of the key
            int halfNum = (int) (key >>> 32);
            halves.add(this.owner.owner.new FolderItem(file, halfNum));
        }
        boolean empty = halves.isEmpty();
        dialogBuilder.setTitle(empty ?
                this.owner.owner.getContext().getString(2131165822) :
                this.owner.owner.getContext().getString(2131165823, new Object[]{this.items.size()})
        );
        // An empty list gets only a neutral button, so the dialog can still be closed.
        if (!empty) {
            dialogBuilder.setAdapter(
                    new RadioListAdapter(this, this.owner.owner.getContext(), 2130903072, halves, halves),
                    new NoOpDialogClickListener(this)
            );
        } else {
            dialogBuilder.setNeutralButton(2131165228, null);
        }
        // Kept in the field so code holding this task can reach the shown dialog.
        this.dialog = dialogBuilder.show();
    }
}
