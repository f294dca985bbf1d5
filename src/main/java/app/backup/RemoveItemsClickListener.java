/*
 * Dialog handler that goes through each given group, moves its chosen app entries from the panel's
 * selected set into its excluded set, then refreshes the adapter.
 */
package app.backup;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class RemoveItemsClickListener implements DialogInterface.OnClickListener {

	private BackupPanel owner;
	private ArrayList items;

	RemoveItemsClickListener(BackupPanel backuppanel, ArrayList arraylist) {
		owner = backuppanel;
		items = arraylist;
	}

	@Override
	public final void onClick(DialogInterface dialog, int x) {
		for (BackupPanel.AppGroup appgroup : (ArrayList<BackupPanel.AppGroup>) items) {
			List list;
			switch(x) {
			// The negative button moves only the group's key entry.
			case DialogInterface.BUTTON_NEGATIVE:
				list = Arrays.asList(new AppEntry[]{
						appgroup.key
				});
				break;
			// The positive button moves every member of the group.
			case DialogInterface.BUTTON_POSITIVE:
				list = appgroup.members;
				break;
			default:
				// With a non-empty list, any other button throws before the adapter is refreshed.
				throw new RuntimeException();
			}
			for (AppEntry appentry : (List<AppEntry>) list) {
				owner.selected.remove(appentry);
				owner.excluded.add(appentry);
			}
		}
		owner.adapter.notifyDataSetChanged();
	}

}
