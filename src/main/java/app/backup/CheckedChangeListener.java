/*
 * Keeps the dialog's selected collection in step with one app's checkbox: a check adds the app, an
 * uncheck removes it, and either way the dialog's items are re-sorted.
 */
package app.backup;

import android.widget.CompoundButton;

final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
	private AppListAdapter owner;
	private AppEntry app;
	CheckedChangeListener(AppListAdapter appListAdapter, AppEntry app) {
		owner = appListAdapter;
		this.app = app;
	}

	public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		if (isChecked) {
			owner.dialog.selected.add(app);
		} else {
			owner.dialog.selected.remove(app);
		}
		owner.dialog.sortItems();
	}
}
