/*
 * Shows or hides a list according to the BackupConstants.Entry picked in a spinner. The adapter's
 * item at the selected position decides the list's visibility.
 */
package app.backup;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

final class FilterTypeSelectionListener implements AdapterView.OnItemSelectedListener {
    private BackupConstants filterTypeHolder;
    private ListView list;
    private ArrayAdapter filterTypeArrayAdapter;

    FilterTypeSelectionListener(BackupConstants backupConstants, ArrayAdapter arrayAdapter, ListView listView) {
        filterTypeHolder = backupConstants;
        filterTypeArrayAdapter = arrayAdapter;
        list = listView;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
        int visibility;
        BackupConstants.Entry itemSelected1 = (BackupConstants.Entry) filterTypeArrayAdapter.getItem(selectedItemPosition);
        // Only Kind.SHOWN makes the list visible. Every other kind uses INVISIBLE, which, unlike
        // GONE, keeps the list's layout space.
        if (itemSelected1.kind == BackupConstants.Entry.Kind.SHOWN)
            visibility = View.VISIBLE;
        else {
            visibility = View.INVISIBLE;
        }
        this.list.setVisibility(visibility);
    }

    /**
     * When nothing is selected, the list keeps its current visibility.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
