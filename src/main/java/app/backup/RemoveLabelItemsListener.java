/*
 * Dialog button handler that deletes one archive through ArchiveCache, removes the adapter rows
 * for that package and timestamp, and then shows a toast.
 */
package app.backup;

import android.content.DialogInterface;
import android.widget.Toast;

import com.pridatia.TitaniumBackup.R;

import java.util.ArrayList;

final class RemoveLabelItemsListener implements DialogInterface.OnClickListener {
	private ItemListActivity controller;
	private AppEntry app;
	private ArchiveCache.ArchiveEntry record;
	private InflatingArrayAdapter adapter;

	RemoveLabelItemsListener(ItemListActivity host, AppEntry app, ArchiveCache.ArchiveEntry record,
			InflatingArrayAdapter mArrayAdapter) {
		controller = host;
		this.app = app;
		this.record = record;
		adapter = mArrayAdapter;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onClick(DialogInterface dialog, int which) {
		ArchiveCache.deleteArchive(app, record);

		// Matches are collected first and removed afterwards, because removing rows inside the
		// index loop would shift later rows and skip some of them.
		final ArrayList<AppEntry2> deleteList = new ArrayList<AppEntry2>();
		for (int i = 0; i < adapter.getCount(); i++) {
			final AppEntry2 item = (AppEntry2) adapter.getItem(i);
			boolean isItemDir;
			{
				// Rows with no app or no details cannot match, so they stay in the list.
				if ((item.app == null) || (item.details == null)) {
					isItemDir = false;
				} else {
					isItemDir = true;
				}
			}

			// A row is removed only when both package name and backup timestamp match.
			if (isItemDir && item.app.packageName.equals(app.packageName)
					&& (item.details.timestamp == record.timestamp))
				deleteList.add(item);
		}
		for (final AppEntry2 ae : deleteList) {
			adapter.remove(ae);
		}

		ToastHelper.showToast(
				ToastHelper.appContext.getString(R.string.backupitem_removed),
				Toast.LENGTH_SHORT);

	}

}
