package app.backup;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.pridatia.TitaniumBackup.MainActivity;

import java.util.List;

/**
 * Sort order spinner of the panel: sorts the items in the chosen order, which becomes the base
 * order of the list.
 */
final class SortSelectedListener implements AdapterView.OnItemSelectedListener {
    private final BackupPanel panel;
    private final List<MainActivity.ListItem> items;

    SortSelectedListener(BackupPanel panel, List<MainActivity.ListItem> items, Context context) {
        this.panel = panel;
        this.items = items;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        panel.sortOrder = items.get(position).sortOrder;
        AppEntry.sortEntries(panel.items, panel.sortOrder, MainActivity.currentFilter);
        panel.buildIndex();
        panel.sortItems();
        panel.adapter.notifyDataSetChanged();
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
