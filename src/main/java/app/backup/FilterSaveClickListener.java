/*
 * Saves the host dialog's current filter under a name the user types. The spinner selection can
 * supply the id of an existing filter to overwrite. After the name is checked, the settings are
 * read from the host dialog's views and stored with saveFilter. On success the filter becomes
 * current, the host's original settings may be re-saved, the dialog closes, a settings backup runs
 * and a toast confirms.
 */
package app.backup;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

final class FilterSaveClickListener implements View.OnClickListener {
    private EditText filterName;
    private Spinner sortedBySpinner;
    private FilterEditDialog dialog;

    FilterSaveClickListener(FilterEditDialog filterEditDialog, Spinner spinner, EditText editText) {
        this.dialog = filterEditDialog;
        this.sortedBySpinner = spinner;
        this.filterName = editText;
    }

    @Override
    public final void onClick(View v) {
        ListItem item = (ListItem) this.sortedBySpinner.getSelectedItem();
        Long sortKey = null;
        // Only a NamedItem carries an id. Any other spinner entry leaves sortKey null.
        if (item instanceof NamedItem)
            sortKey = ((NamedItem) item).size;
        String filterType = this.filterName.getText().toString().trim();
        // A name that is empty after trimming (for example "   ") is rejected, as is one that
        // ChannelMap.isReserved accepts. Both use the same message as a failed save.
        if (filterType.length() == 0 || ChannelMap.isReserved(filterType)) {
            ToastHelper.showToast(this.dialog.editor.host.filterDialog.activity.getString(2131166286, filterType), 1);
            return;
        }
        FilterDialog.FilterSettings sortKey2 = FilterDialog.readFilterFromViews(this.dialog.editor.host.filterDialog, this.dialog.editor.host.view, this.dialog.editor.host.list);
        sortKey2.filterType = filterType;
        sortKey2.sortKey = sortKey;
        // The third argument is true only when an existing id was picked in the spinner.
        if (!FilterDialog.saveFilter(sortKey2, false, sortKey2.sortKey != null, this.dialog.editor.host.filterDialog.activity)) {
            ToastHelper.showToast(this.dialog.editor.host.filterDialog.activity.getString(2131166286, filterType), 1);
            return;
        }

        this.dialog.editor.host.filterDialog.currentFilter = sortKey2;
        // When the overwritten id equals the host's original sortKey, the original settings are
        // saved again as the custom filter. Both values are compared with longValue.
        if (sortKey != null && this.dialog.editor.host.original.sortKey != null && this.dialog.editor.host.original.sortKey.longValue() == sortKey.longValue())
            FilterDialog.saveAsCustomFilter(this.dialog.editor.host.filterDialog, this.dialog.editor.host.original);
        this.dialog.dismiss();
        SettingsBackupHelper.backupOrDelete(this.dialog.getContext());
        ToastHelper.showToast(this.dialog.editor.host.filterDialog.activity.getString(2131166281, filterType), 0);
    }
}
