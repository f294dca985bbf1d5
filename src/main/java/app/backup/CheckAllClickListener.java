package app.backup;

import android.view.View;

/** Checks every column of the chooser. */
class CheckAllClickListener implements View.OnClickListener {
	private final FileChooserDialog dialog;
	private final CheckableItemAdapter adapter;
	private final boolean checked;

	CheckAllClickListener(FileChooserDialog dialog, CheckableItemAdapter adapter) {
		this(dialog, adapter, true);
	}

	CheckAllClickListener(FileChooserDialog dialog, CheckableItemAdapter adapter, boolean checked) {
		this.dialog = dialog;
		this.adapter = adapter;
		this.checked = checked;
	}

	@Override
	public final void onClick(View view) {
		for (Object item : dialog.items)
			((SqlExecutor.ColumnItem) item).checked = checked;
		adapter.notifyDataSetChanged();
	}
}
