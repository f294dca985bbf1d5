/*
 * Clicking empties the given selection set and notifies the adapter, so every visible row is
 * rebound. AppListAdapter then reads the empty set and unchecks each box.
 */
package app.backup;

import android.view.View;

import java.util.Set;

final class DeselectAllListener implements View.OnClickListener {
    private android.app.Activity owner;
    private Set selectionSet;
    private InflatingArrayAdapter adapter;

    DeselectAllListener(android.app.Activity owner, Set selectionSet,
                        InflatingArrayAdapter adapter) {
        this.owner = owner;
        this.selectionSet = selectionSet;
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View view) {
        selectionSet.clear();
        adapter.notifyDataSetChanged();
    }
}
