/*
 * When the dialog is cancelled, deletes the RenameOwner's file and shows a toast from a string
 * resource.
 */
package app.backup;

import android.content.DialogInterface;

final class CancelDeleteListener implements DialogInterface.OnCancelListener {

	private RenameOwner owner;

	CancelDeleteListener(RenameOwner owner) {
		this.owner = owner;
	}

	@Override
	public final void onCancel(DialogInterface dialogcanceler) {
		owner.file.delete();
		ToastHelper.showToast(ToastHelper.appContext.getString(0x7f07008d), 0);
	}

}
