package app.backup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/** Rows of SqlExecutor.ColumnItem with a check mark; tapping a row toggles it. */
final class CheckableItemAdapter extends ArrayAdapter<SqlExecutor.ColumnItem> implements View.OnClickListener {
	private final FileChooserDialog dialog;

	CheckableItemAdapter(FileChooserDialog dialog, Context context, int layout, List items) {
		super(context, layout, items);
		this.dialog = dialog;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
		SqlExecutor.ColumnItem item = getItem(position);
		row.setText(item.text);
		row.setChecked(item.checked);
		row.setTag(item);
		row.setOnClickListener(this);
		return row;
	}

	@Override
	public final void onClick(View view) {
		SqlExecutor.ColumnItem item = (SqlExecutor.ColumnItem) view.getTag();
		item.checked = !item.checked;
		notifyDataSetChanged();
	}
}
