package app.backup;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Change log rows: version headers in bold, bullets indented, and the "more" or error entry in
 * italics (tapping it reloads).
 */
final class ChangeLogAdapter extends InflatingArrayAdapter<ChangeLogActivity.ChangeLogEntry> {
    private final int indent;
    private final int headerGap;

    ChangeLogAdapter(ShowListRunnable owner, Context context, int layout, List<ChangeLogActivity.ChangeLogEntry> items, int indent, int headerGap) {
        super(context, layout, items);
        this.indent = indent;
        this.headerGap = headerGap;
    }

    @Override
    public final void bindView(int position, View view, ViewGroup parent, boolean isNew) {
        ChangeLogActivity.ChangeLogEntry entry = getItem(position);
        TextView text = (TextView) view.findViewById(android.R.id.text1);
        boolean header = entry.type == ChangeLogActivity.EntryType.VERSION;
        boolean bullet = entry.type == ChangeLogActivity.EntryType.BULLET;
        text.setText(bullet ? "\u2022 " + entry.text : entry.text);
        text.setTypeface(null, header ? Typeface.BOLD : bullet ? Typeface.NORMAL : Typeface.ITALIC);
        text.setPadding(bullet ? indent * 2 : indent, header ? headerGap : 0, indent, 0);
    }

    @Override
    public final boolean isEnabled(int position) {
        return getItem(position).type == ChangeLogActivity.EntryType.LIMIT || getItem(position).type == ChangeLogActivity.EntryType.ERROR;
    }
}
