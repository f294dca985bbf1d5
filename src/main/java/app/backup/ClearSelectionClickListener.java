/*
 * Click handler that empties the shared selection set and then notifies the adapter so its rows
 * are redrawn against the now-empty set.
 */
package app.backup;

import android.view.View;

import java.util.Set;

final class ClearSelectionClickListener implements View.OnClickListener {
    private AppLabelResolver owner;
    private Set selected;
    private InflatingArrayAdapter adapter;

    ClearSelectionClickListener(AppLabelResolver owner,
                                       Set selected, InflatingArrayAdapter adapter) {
        this.owner = owner;
        this.selected = selected;
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View v) {
        this.selected.clear();
        this.adapter.notifyDataSetChanged();
    }
}
