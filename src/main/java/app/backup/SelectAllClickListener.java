package app.backup;

import android.view.View;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Rebuilds the selection from scratch, so entries selected earlier that no longer qualify are
 * dropped.
 */
final class SelectAllClickListener implements View.OnClickListener {
    private AppLabelResolver host;
    private Set selected;
    private ArrayList items;
    private Map checked;
    private InflatingArrayAdapter adapter;

    SelectAllClickListener(AppLabelResolver host, Set selected, ArrayList items, Map checked, InflatingArrayAdapter adapter) {
        this.host = host;
        this.selected = selected;
        this.items = items;
        this.checked = checked;
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View view) {
        this.selected.clear();
        for (Object element : this.items) {
            AppEntry entry = (AppEntry) element;
            // Only entries present in the map, without package info and not restorable
            if (this.checked.containsKey(entry.packageName)
                    && entry.packageInfo == null && !entry.isRestorable()) {
                this.selected.add(entry.packageName);
            }
        }
        // Rows read the selection when they are bound, so a refresh is needed to show the new
        // checkbox states.
        this.adapter.notifyDataSetChanged();
    }
}
