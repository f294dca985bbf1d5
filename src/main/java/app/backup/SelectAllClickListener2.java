/*
 * Click handler that adds the package name of every AppEntry in the list to the selection set,
 * then notifies the adapter. Because the selection is a Set, names already selected are not added
 * twice.
 */
package app.backup;

import android.view.View;

import java.util.ArrayList;
import java.util.Set;

final class SelectAllClickListener2 implements View.OnClickListener {
    private BackupSelectActivity owner;
    private ArrayList items;
    private Set selected;
    private InflatingArrayAdapter adapter;

    SelectAllClickListener2(BackupSelectActivity owner, ArrayList items,
                                   Set selected, InflatingArrayAdapter adapter) {
        this.owner = owner;
        this.items = items;
        this.selected = selected;
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View v) {
        for (Object item : items) {
            // Each list item must be an AppEntry, or the cast throws ClassCastException.
            this.selected.add(((AppEntry) item).packageName);
        }
        this.adapter.notifyDataSetChanged();
    }
}
