package app.backup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

/**
 * Click on a row of an app's backup list. The header row opens the app's actions dialog; a backup
 * row opens a dialog showing the backup's note, with buttons to protect or unprotect, to share it
 * and to edit the note (InputDialog, which updates the shown note).
 */
final class ItemRow implements View.OnClickListener {
	final ItemAdapter adapter;
	final AppActionDialog.ListItem item;
	TextView statusBar;

	ItemRow(ItemAdapter adapter, AppActionDialog.ListItem item) {
		this.adapter = adapter;
		this.item = item;
	}

	@Override
	public final void onClick(View view) {
		if (item.app == null) {
			adapter.onBeforeAction.run();
			new BackupActionDialog(adapter.app, adapter.activity);
			return;
		}
		PropertyCache props = ArchiveCache.getDescriptor(item.app);
		String note = props != null ? props.getValue("personal_note") : null;
		boolean isProtected = item.app.isProtected();
		AlertDialog dialog = new AlertDialog.Builder(adapter.getContext())
				.setTitle(item.label + " - " + item.detail)
				.setMessage(note != null ? note : adapter.getContext().getString(R.string.no_personal_note))
				.setPositiveButton(isProtected ? R.string.menu_unprotect : R.string.menu_protect, (DialogInterface.OnClickListener) null)
				.setNeutralButton(R.string.share_via, (DialogInterface.OnClickListener) null)
				.setNegativeButton(R.string.edit_note, (DialogInterface.OnClickListener) null)
				.show();
		statusBar = (TextView) dialog.findViewById(android.R.id.message);
		// Set after show, so the listeners decide themselves when the dialog closes.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ProtectToggleListener(this, item.app, isProtected, dialog));
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new ShowDetailsListener(this, item.app));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new InputDialog(ItemRow.this, adapter.getContext()).show();
			}
		});
	}
}
