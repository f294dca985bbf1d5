package app.backup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.List;

/** Rows of the item picker; a tap toggles the item. Also the picker's select-all button. */
final class ItemPickerAdapter extends ArrayAdapter<BackupItem> implements View.OnClickListener {
	ItemPickerAdapter(ItemPickerDialog dialog, Context context, int layout, List<BackupItem> items) {
		super(context, layout, items);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		BackupItem item = getItem(position);
		row.setText((item.selected ? "\u2611 " : "\u2610 ") + item);
		row.setOnClickListener(v -> {
			item.selected = !item.selected;
			notifyDataSetChanged();
		});
		return row;
	}

	@Override
	public final void onClick(View view) {
		for (int i = 0; i < getCount(); i++) getItem(i).selected = true;
		notifyDataSetChanged();
	}
}
