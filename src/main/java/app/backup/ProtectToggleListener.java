/*
 * Flips a backup archive's protected state. For local files it changes permissions with a shell
 * chmod, then writes is_protected into the archive's properties and re-reads isProtected to judge
 * success. If the state changed, it shows a short toast and closes the dialog; otherwise it shows
 * a long failure toast and the dialog stays open. The list is rebuilt either way.
 */
package app.backup;

import android.app.Dialog;
import android.view.View;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.IOException;
import java.util.Properties;

final class ProtectToggleListener implements View.OnClickListener {
	private ArchiveCache.ArchiveEntry entry;
	private ItemRow row;
	private Dialog dialog;
	private boolean wasProtected;

	ProtectToggleListener(final ItemRow row, final ArchiveCache.ArchiveEntry entry, final boolean wasProtected, final Dialog dialog) {
		this.row = row;
		this.entry = entry;
		this.wasProtected = wasProtected;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(final View view) {
		final ArchiveCache.ArchiveEntry archiveEntry = this.entry;
		int n;
		// n holds the target state: 1 to protect, 0 to unprotect, always the opposite of
		// wasProtected.
		if (!this.wasProtected) {
			n = 1;
		}
		else {
			n = 0;
		}
		final StorageFile file = archiveEntry.getFile(false);
		if (file.isLocalFile()) {
			try {
				// protected backups are made read-only
				new ShellCommand(MainActivity.shellToolPath + " chmod " + ((n != 0) ? "555" : "777") + " \"" + file.toFile().getAbsolutePath() + "\"").process.waitFor();
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
			catch (InterruptedException ex2) {
				ex2.printStackTrace();
			}
		}
		// The properties write runs even when chmod failed or the file is not local, and its
		// errors are only logged. The isProtected check below catches a state that did not change.
		try {
			final Properties loadProperties = PropertyCache.loadProperties(archiveEntry.getPropertiesFile(false));
			loadProperties.setProperty("is_protected", (n != 0) ? "1" : "0");
			ArchiveCache.writeDescriptor(archiveEntry, archiveEntry.getPropertiesFile(false), loadProperties);
		}
		catch (IOException ex3) {
			ex3.printStackTrace();
		}
		final boolean isProtected = this.entry.isProtected();
		if (isProtected == !this.wasProtected) {
			int n2;
			if (isProtected) {
				n2 = 2131165905;
			}
			else {
				n2 = 2131165906;
			}
			ToastHelper.showToast(ToastHelper.appContext.getString(n2), 0);
			this.dialog.dismiss();
		}
		else {
			ToastHelper.showToast(ToastHelper.appContext.getString(2131165907), 1);
		}
		AppActionDialog.populateView(this.row.adapter.app, this.row.adapter.onBeforeAction, this.row.adapter.onActionDone, this.row.adapter.listHolder, this.row.adapter.activity);
	}
}
