/*
 * Handles a choice-list click by taking the ShareOption at the clicked index and passing it, with
 * the app, archive entry and context, to BackupActionDialog.shareBackup. The list must be in the
 * same order as the rows shown, and every element must be a ShareOption or the cast fails.
 */
package app.backup;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

final class ChoiceClickListener2 implements DialogInterface.OnClickListener {
	private AppEntry app;
	private ArchiveCache.ArchiveEntry callback;
	private ArrayList items;
	private Context context;

	ChoiceClickListener2(AppEntry app, ArchiveCache.ArchiveEntry callback, ArrayList items, Context context) {
		this.app = app;
		this.callback = callback;
		this.items = items;
		this.context = context;
	}

	public final void onClick(DialogInterface dialogInterface, int which) {
		BackupActionDialog.shareBackup(app, callback, (BackupActionDialog.ShareOption)items.get(which), context);
	}
}
