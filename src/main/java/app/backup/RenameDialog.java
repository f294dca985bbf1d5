/*
 * Dialog whose layout holds a text field, filled in with the file's absolute path, and a button
 * wired to RenameClickListener. That listener renames owner.file, not the file kept in this
 * dialog.
 */
package app.backup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;

import java.io.File;

final class RenameDialog extends Dialog {

	final RenameOwner owner;
	private File file;

	RenameDialog(RenameOwner owner, Context context, File file) {
		super(context);
		this.owner = owner;
		this.file = file;
	}

	@Override
	public final void onCreate(Bundle bundle) {
		setContentView(0x7f030053);
		final EditText input = (EditText) findViewById(0x7f09005f);
		input.setText(this.file.getAbsolutePath());
		findViewById(0x7f09012e).setOnClickListener(new RenameClickListener(this, input));
	}

}
