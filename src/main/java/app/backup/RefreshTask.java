/*
 * Sorts the panel's items using the sort order and fresh filter settings, rebuilds the index,
 * calls sortItems, then tells the adapter the data changed.
 */
package app.backup;

final class RefreshTask implements Runnable {

	private BackupPanel owner;

	RefreshTask(BackupPanel panelholder) {
		owner = panelholder;
	}

	@Override
	public final void run() {
		AppEntry.sortEntries(owner.items, owner.sortOrder, new FilterDialog.FilterSettings());
		owner.buildIndex();
		owner.sortItems();
		owner.adapter.notifyDataSetChanged();
	}

}
