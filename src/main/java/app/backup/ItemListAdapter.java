package app.backup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rows are bound from two lookups keyed by package name: the checked map chooses the icon and the
 * selected set drives the checkbox.
 */
final class ItemListAdapter extends InflatingArrayAdapter<AppEntry> {
    private AppLabelResolver host;
    final Set selected;
    private Map checked;

    ItemListAdapter(AppLabelResolver host, Context context, int resource, List items,
            Map checked, Set selected) {
        super(context, 2130903066, items);
        this.host = host;
        this.checked = checked;
        this.selected = selected;
    }

    @Override
    public final void bindView(int position, View view, ViewGroup parent,
            boolean flag) {
        CheckBox checkBox = (CheckBox) view.findViewById(2131296336);
        ImageView icon = (ImageView) view.findViewById(2131296376);
        AppEntry item = (AppEntry) this.getItem(position);
        int iconResource = this.checked.containsKey(item.packageName) ? 2130837569 : 2130837578;
        // The new listener is attached before setChecked, so the call fires it only for this row's
        // entry, and it just re-applies what the set already holds.
        checkBox.setOnCheckedChangeListener(new ItemCheckListener(this, item));
        checkBox.setChecked(this.selected.contains(item.packageName));
        checkBox.setText(item.name);
        icon.setImageResource(iconResource);
    }
}
