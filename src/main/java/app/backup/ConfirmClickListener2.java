/*
 * Dialog button handler that first moves the backups between the preference's backupFolder and
 * currentFolder, then saves the path through savePath. ApplyClickListener does the same save
 * without the move step.
 */
package app.backup;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

final class ConfirmClickListener2
implements DialogInterface.OnClickListener {

	private BackupFolderPreference owner;
	private String name;
	private PreferenceManager manager;

	ConfirmClickListener2(BackupFolderPreference preference, String s, PreferenceManager preferencemanager) {
		owner = preference;
		name = s;
		manager = preferencemanager;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void onClick(DialogInterface dialog, int x) {
		BackupFolderPreference.moveBackups(owner, owner.backupFolder, owner.currentFolder, owner.getContext());
		BackupFolderPreference.savePath(owner, name, manager);
	}

}
