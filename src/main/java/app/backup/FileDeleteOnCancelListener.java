/*
 * When the dialog is cancelled, deletes the file given at construction and shows a toast from a
 * string resource, whether or not the delete succeeded.
 */
package app.backup;

import android.content.DialogInterface;

import java.io.File;

public final class FileDeleteOnCancelListener implements DialogInterface.OnCancelListener {

	private File file;

	public FileDeleteOnCancelListener(File file) {
		this.file = file;
	}

	@Override
	public final void onCancel(DialogInterface dialogcanceler) {
		file.delete();
		ToastHelper.showToast(ToastHelper.appContext.getString(0x7f07008d), 0);
	}

}
