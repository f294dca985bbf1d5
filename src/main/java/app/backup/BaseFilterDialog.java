package app.backup;

import android.app.AlertDialog;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Map;

/** Lists the saved filters; a tap deletes one through FilterDeleteClickListener. */
final class BaseFilterDialog {
    final SaveClickListener host;

    BaseFilterDialog(SaveClickListener host) {
        this.host = host;
    }

    /** The saved filters: id in size, name in path and label. */
    static ArrayList<NamedItem> savedFilters(android.content.Context context) {
        ArrayList<NamedItem> items = new ArrayList<NamedItem>();
        for (Map.Entry<Long, String> e : ChannelMap.getChannelMap(context).entrySet()) {
            items.add(new NamedItem(e.getKey(), e.getValue(), e.getValue()));
        }
        return items;
    }

    final void show() {
        ArrayAdapter<NamedItem> adapter = new ArrayAdapter<NamedItem>(host.filterDialog.getContext(), android.R.layout.select_dialog_item,
                savedFilters(host.filterDialog.getContext()));
        new AlertDialog.Builder(host.filterDialog.getContext()).setTitle(R.string.delete_title)
                .setAdapter(adapter, new FilterDeleteClickListener(this, adapter)).setNegativeButton(R.string.button_cancel, null).show();
    }
}
