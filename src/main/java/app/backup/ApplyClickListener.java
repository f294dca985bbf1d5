/*
 * Dialog button handler that passes the preference, string and PreferenceManager it was built with
 * to BackupFolderPreference.savePath, whichever button was pressed.
 */
package app.backup;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

final class ApplyClickListener
implements DialogInterface.OnClickListener {

	private BackupFolderPreference owner;
	private String name;
	private PreferenceManager manager;

	ApplyClickListener(BackupFolderPreference preference, String s, PreferenceManager preferencemanager) {
		owner = preference;
		name = s;
		manager = preferencemanager;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void onClick(DialogInterface dialog, int x) {
		BackupFolderPreference.savePath(owner, name, manager);
	}

}
