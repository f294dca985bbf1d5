package app.backup;

final class RefreshTask implements Runnable {

	private PanelHolder owner;

	RefreshTask(PanelHolder panelholder) {
		owner = panelholder;
	}

	@Override
	public final void run() {
		// Sort, index and item order are rebuilt before the adapter is notified.
		AppEntry.sortEntries(owner.panel.items, owner.panel.sortOrder, new FilterDialog.SortKey());
		owner.panel.buildIndex();
		owner.panel.sortItems();
		owner.panel.adapter.notifyDataSetChanged();
	}

}
