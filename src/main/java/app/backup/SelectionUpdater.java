/*
 * SafeRunnable that fills the folder preference's adapter with the results of a FolderScanThread
 * scan. It adds the given items first, then one SELECTED item for each name in selectedNames, then
 * one OTHER item for each name in otherNames, keeping each set's sorted order. It then selects the
 * list's first position, records the scanned folder as current, sets the OK button's enabled state
 * and dismisses the owner's dialog.
 */
package app.backup;

import java.util.ArrayList;
import java.util.SortedSet;

final class SelectionUpdater extends SafeRunnable {

	private FolderScanThread owner;
	private ArrayList items;
	private SortedSet selectedNames;
	private SortedSet otherNames;
	private boolean enabled;

	SelectionUpdater(FolderScanThread owner, ArrayList items, SortedSet selectedNames, SortedSet otherNames, boolean enabled) {
		this.owner = owner;
		this.items = items;
		this.selectedNames = selectedNames;
		this.otherNames = otherNames;
		this.enabled = enabled;
	}

	@Override
	public final void doWork() {
		for (final BackupFolderPreference.DialogItem item : (ArrayList<BackupFolderPreference.DialogItem>) this.items) {
			owner.preference.folderAdapter.add(item);
		}
		for (final String name : (SortedSet<String>) this.selectedNames) {
			owner.preference.folderAdapter.add(new BackupFolderPreference.DialogItem(BackupFolderPreference.ItemKind.SELECTED, owner.folder, name));
		}
		for (final String name : (SortedSet<String>) this.otherNames) {
			owner.preference.folderAdapter.add(new BackupFolderPreference.DialogItem(BackupFolderPreference.ItemKind.OTHER, owner.folder, name));
		}
		owner.preference.folderList.setSelection(0);
		// ConfirmClickListener2 later reads currentFolder when it moves the backups.
		owner.preference.currentFolder = owner.folder;
		owner.preference.okButton.setEnabled(this.enabled);
		owner.dialog.dismiss();
	}

}
