/*
 * Makes the icon-loading runnable for one list row, but only if the row's view still carries the
 * holder for the same package. A null result means no icon is set.
 */
package app.backup;

import android.view.View;

final class TagMatchCallback implements ViewTaskRunner.RunnableFactory {
	private AppListAdapter owner;
	final AppEntry item;
	final View view;
	final BackupPanel.AppViewHolder tag;

	TagMatchCallback(AppListAdapter adapter, AppEntry item, View view, BackupPanel.AppViewHolder tag) {
		owner = adapter;
		this.item = item;
		this.view = view;
		this.tag = tag;
	}

	public final Runnable create() {
		// The view may have been recycled for another app in the meantime
		if (!item.packageName.equals(((BackupPanel.AppViewHolder)view.getTag()).packageName)) {
			return null;
		}
		// The icon is loaded here, when create is called, not when the callback is built.
		return new IconRunnable(this, item.getIcon(false, owner.context));
	}
}
