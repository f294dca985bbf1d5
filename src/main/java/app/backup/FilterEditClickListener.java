/*
 * Applies the filter edited in the dialog. Settings are read back from the views, the search field
 * is updated, and saveFilterAsync stores them together with the original settings. The dialog is
 * dismissed through DismissDialogRunnable once the save completes.
 */
package app.backup;

import android.view.View;
import android.widget.AutoCompleteTextView;

import com.pridatia.TitaniumBackup.MainActivity;

import java.util.ArrayList;

final class FilterEditClickListener implements View.OnClickListener {
    final FilterDialog owner;
    private AutoCompleteTextView view;
    private ArrayList list;
    private FilterDialog.FilterSettings original;

    FilterEditClickListener(FilterDialog filterDialog, AutoCompleteTextView autoCompleteTextView, ArrayList arrayList, FilterDialog.FilterSettings sortKey) {
        this.owner = filterDialog;
        this.view = autoCompleteTextView;
        this.list = arrayList;
        this.original = sortKey;
    }

    @Override
    public final void onClick(View v) {
        FilterDialog.FilterSettings newKey = FilterDialog.readFilterFromViews(this.owner, this.view, this.list);
        // Settings equal to the current filter take over its sortKey and filterType. An unchanged
        // saved filter therefore keeps its stored id and name.
        if (newKey.equals(this.owner.currentFilter)) {
            newKey.sortKey = this.owner.currentFilter.sortKey;
            newKey.filterType = this.owner.currentFilter.filterType;
        }
        Runnable thunk = new DismissDialogRunnable(this);
        MainActivity mainActivity = this.owner.activity;
        // The activity's search field may be null; it is only updated when present.
        if (mainActivity.searchField != null) {
            mainActivity.searchField.setText(newKey.searchText);
        }
        FilterDialog.saveFilterAsync(newKey, this.original, thunk, this.owner.activity);
    }
}
