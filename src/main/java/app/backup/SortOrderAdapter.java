package app.backup;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.MainActivity;

import java.util.List;

/**
 * Sort order spinner of the panel; the order in use is shown in bold in the drop-down.
 */
final class SortOrderAdapter extends ArrayAdapter<MainActivity.ListItem> {
    private final BackupPanel panel;
    private final List<MainActivity.ListItem> items;

    SortOrderAdapter(BackupPanel panel, Context context, int resource, List<MainActivity.ListItem> objects, List<MainActivity.ListItem> items) {
        super(context, resource, objects);
        this.panel = panel;
        this.items = items;
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView v = (TextView) super.getDropDownView(position, convertView, parent);
        v.setTypeface(items.get(position).sortOrder == panel.sortOrder ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return v;
    }
}
