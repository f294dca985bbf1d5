package app.backup;

import android.view.View;

/** The picker's confirm button: runs the dialog's callback with the choice made, then closes it. */
final class ItemPickerClickListener implements View.OnClickListener {
	private final ItemPickerDialog dialog;

	ItemPickerClickListener(ItemPickerDialog dialog, ItemPickerAdapter adapter) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		dialog.callback.run();
		dialog.dismiss();
	}
}
