/*
 * Resets the filter dialog to the empty filter when clicked. Default settings are bound into the
 * dialog's views together with the shared list, the adapter is told to redraw, and the dialog's
 * current filter is then cleared.
 */
package app.backup;

import android.view.View;

import java.util.ArrayList;

final class ClearListClickListener implements View.OnClickListener {
    private FilterDialog filterDialog;
    private ArrayList arrayList;
    private InflatingArrayAdapter arrayAdapter;

    ClearListClickListener(FilterDialog baseFilterDialog, ArrayList arrayList2, InflatingArrayAdapter inflatingArrayAdapter) {
        this.filterDialog = baseFilterDialog;
        this.arrayList = arrayList2;
        this.arrayAdapter = inflatingArrayAdapter;
    }

    @Override
    public final void onClick(View v) {
        // A fresh FilterSettings stands for the empty filter.
        FilterDialog.FilterSettings defaultFilter = new FilterDialog.FilterSettings();
        this.filterDialog.bindFilter(defaultFilter, this.arrayList);
        this.arrayAdapter.notifyDataSetChanged();
        // Cleared after binding, so no saved filter stays marked as the active one.
        this.filterDialog.currentFilter = null;
    }
}
