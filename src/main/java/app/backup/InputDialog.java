package app.backup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;

/** Edits the personal note of the backup that the host row's dialog shows; the field starts with the saved note. */
final class InputDialog extends Dialog {
	final ItemRow host;

	InputDialog(ItemRow host, Context context) {
		super(context);
		this.host = host;
	}

	@Override
	protected final void onCreate(Bundle bundle) {
		setTitle(R.string.edit_note);
		setContentView(R.layout.input_dialog);
		EditText noteInput = (EditText) findViewById(R.id.note_input);
		PropertyCache props = ArchiveCache.getDescriptor(host.item.app);
		noteInput.setText(props != null ? props.getValue("personal_note") : null);
		findViewById(R.id.note_clear).setOnClickListener(new ClearTextListener(this, noteInput));
		findViewById(R.id.note_save).setOnClickListener(new NoteSaveListener(this, noteInput));
	}
}
