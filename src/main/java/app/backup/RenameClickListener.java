/*
 * Renames the owner's file to the path typed in the dialog, creating missing parent folders first,
 * and shows a toast that reports success or failure.
 */
package app.backup;

import android.view.View;
import android.widget.EditText;

import java.io.File;

final class RenameClickListener implements View.OnClickListener {

	private RenameDialog dialog;
	private EditText input;

	RenameClickListener(RenameDialog dialog, EditText input) {
		this.dialog = dialog;
		this.input = input;
	}

	@Override
	public final void onClick(View v) {
		// The trimmed text is used as the whole destination path, and a relative entry resolves
		// against the process working directory.
		final String name = this.input.getText().toString().trim();
		final File dest = new File(name);
		final File parent = dest.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		boolean renamed = this.dialog.owner.file.renameTo(dest);
		// On failure the dialog stays open, so the typed path can be corrected and tried again.
		if(renamed) {
			this.dialog.dismiss();
		}
		ToastHelper.showToast(this.dialog.owner.context.getString(renamed? 0x7f070184 : 0x7f070185, name), 1);
	}

}
