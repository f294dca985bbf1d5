package app.backup;

import android.content.Context;

import java.io.File;

/**
 * Runs after a successful XML export to a file: offers to rename or move the written file
 * (RenameDialog, which tells where it was written); cancelling deletes it.
 */
final class RenameOwner implements Runnable {
	final File file;
	final Context context;

	RenameOwner(ExportClickListener2 owner, File file, ExtraInfo.DataType type, long timestamp, String fileName) {
		this.file = file;
		this.context = owner.activity;
	}

	@Override
	public final void run() {
		RenameDialog dialog = new RenameDialog(this, context, file);
		dialog.setOnCancelListener(new CancelDeleteListener(this));
		dialog.show();
	}
}
