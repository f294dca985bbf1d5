/*
 * Dialog that shows the given backup items through an ItemPickerAdapter. The same adapter handles
 * clicks on the select-all button. An ItemPickerClickListener, built with this dialog and the
 * adapter, handles the apply button.
 */
package app.backup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;

import com.pridatia.TitaniumBackup.R;

import java.util.ArrayList;

/**
 * Lists backup items in a dialog with a select-all button and a button that applies the choice.
 */
public final class ItemPickerDialog extends Dialog {

	private final ArrayList<BackupItem> items;
	/**
	 * This class never calls it; it is package-visible, so collaborators that receive this dialog
	 * can reach it.
	 */
	final Runnable callback;
	private final Context context;

	public ItemPickerDialog(final ArrayList<BackupItem> items, 
			final Runnable callback, final Context context) {
		super(context);
		this.items = items;
		this.callback = callback;
		this.context = context;
	}

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.tru_items_title);
		// The views looked up below come from this layout, so this call must come before any
		// findViewById, which would otherwise return null.
		setContentView(R.layout.backup_selector);

		final ListView list = (ListView) findViewById(R.id.selectorList);
		final ItemPickerAdapter adapter = new ItemPickerAdapter(this, this.context, 
				R.layout.backup_selector_item, this.items);
		list.setAdapter(adapter);

		final Button selectall = (Button) findViewById(R.id.itemSelectAll);
		selectall.setOnClickListener(adapter);

		final Button next = (Button) findViewById(R.id.nextButton);
		// The layout's next button is relabelled here to act as the Apply button.
		next.setText(R.string.labelApply);
		next.setOnClickListener(new ItemPickerClickListener(this, adapter));
	}

}
