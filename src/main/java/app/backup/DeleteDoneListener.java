/*
 * When the radio choice changes, drops every item no longer enabled for that choice from the
 * owner's selection and refreshes the list.
 */
package app.backup;

final class DeleteDoneListener implements RadioGroupView.OnCheckedChangeListener {
	private BackupPanel owner;

	DeleteDoneListener(BackupPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void onRemovalChecked(RadioGroupView group, int checkedId) {
		for (AppEntry item : this.owner.items) {
			if (!BackupPanel.isItemEnabled(this.owner, item, group)) {
				this.owner.selected.remove(item);
			}
		}

		this.owner.adapter.notifyDataSetChanged();
	}
}
