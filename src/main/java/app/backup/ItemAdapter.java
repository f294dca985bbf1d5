/*
 * Binds the rows of an app's action list. Each row shows a label and a detail line, up to two
 * action buttons whose text and click handler depend on the row's flags, and the app icon. It also
 * shows the unprotect icon when the row's backup file parses as an armor header. A row is
 * highlighted when its backup timestamp is in the shared manual set. The touch and click listeners
 * receive this adapter and the row, so they read the same selection set and callbacks held here.
 */
package app.backup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridatia.TitaniumBackup.MainActivity;

import java.util.List;
import java.util.Set;

final class ItemAdapter extends InflatingArrayAdapter<AppActionDialog.ListItem> {
	/**
	 * Timestamps of the backups that count as selected; both this adapter and TouchListener read
	 * it to decide row highlighting.
	 */
	final Set manualBackups;
	final Activity activity;
	final AppEntry app;
	final View listHolder;
	final Runnable onBeforeAction;
	final Runnable onActionDone;
	final Runnable options;
	final DialogProgressDisplay callback;

	ItemAdapter(Context context, int textViewResourceId, List objects, Set selected, Activity activity, 
		AppEntry base, View view, Runnable onDelete, Runnable onRestore, Runnable onIgnore, DialogProgressDisplay progress) {
		super(context, R.layout.app_info_item, objects);
		this.manualBackups = selected;
		this.activity = activity;
		this.app = base;
		this.listHolder = view;
		this.onBeforeAction = onDelete;
		this.onActionDone = onRestore;
		this.options = onIgnore;
		this.callback = progress;
	}

	@Override
	public final void bindView(int position, View convertView, ViewGroup parent, boolean createNew) {
		// Get the view elements of the list item
		TouchListener onTouchListener = null;
		ItemRow onItemClickListener = null;
		AppActionDialog.ListItem ai = (AppActionDialog.ListItem) getItem(position);
		// Only headers and rows with a backup get listeners; other rows get null, which clears any
		// listener a reused view still holds.
		if (ai.header || ai.app != null) {
			onTouchListener = new TouchListener(this, ai);
			onItemClickListener = new ItemRow(this, ai);
		}
		convertView.setOnTouchListener(onTouchListener);
		convertView.setOnClickListener(onItemClickListener);
		TextView firstHypotheticLine = (TextView) convertView.findViewById(R.id.app_info_item_first_line);
		TextView secondHypotheticLine = (TextView) convertView.findViewById(R.id.app_info_item_second_line);
		ImageView launchActionHypo = (ImageView) convertView.findViewById(R.id.app_info_item_launch_action);
		ImageView backupActionHypo = (ImageView) convertView.findViewById(R.id.app_info_item_backup_action);

		// Set the header items
		firstHypotheticLine.setText(ai.label);
		secondHypotheticLine.setText(ai.detail);

		// Update the visibility of the launch actions
		Button launchAction = (Button) convertView.findViewById(R.id.app_info_list_ignore_button);
		Button backupAction = (Button) convertView.findViewById(R.id.app_info_list_backup_button);
		// INVISIBLE rather than GONE keeps the button's space, so the row layout does not shift
		// between rows.
		launchAction.setVisibility(ai.restorable || ai.hasLaunchIntent ? View.VISIBLE : View.INVISIBLE);
		backupAction.setVisibility(ai.isSelectable || ai.hasData ? View.VISIBLE : View.INVISIBLE);

		// Set up actions
		launchAction.setText(R.string.list_select_hide);
		if (ai.restorable) {
			launchAction.setTextColor(Color.BLUE);
			launchAction.setOnClickListener(new ConfirmOkListener(this, ai));
		} else if (ai.hasLaunchIntent) {
			launchAction.setText(R.string.dialog_launch);
			launchAction.setTextColor(Color.BLACK);
			launchAction.setOnClickListener(new LaunchAppListener(this));
		}			
		// The delete label is the default; only the data wipe branch replaces it.
		backupAction.setText(R.string.delete_title);
		// When a row is both selectable and has data, the protect-confirm action wins.
		if (ai.isSelectable) {
			backupAction.setOnClickListener(new ConfirmProtectListener(this, ai));
		} else if (ai.hasData) {
			backupAction.setText(R.string.menu_delete);
			backupAction.setOnClickListener(new BackupButtonListener(this));
		}

		// Reflect the selection in the item's checker view
		boolean checked = ai.app != null ? (manualBackups.contains(ai.app.timestamp)) : false;
		AppActionDialog.setRowHighlight(convertView.findViewById(R.id.app_info_item_checker), checked);

		// Update the text style
		firstHypotheticLine.setTypeface(Typeface.defaultFromStyle(ai.header || checked ? Typeface.BOLD : 0));
		secondHypotheticLine.setTypeface(Typeface.defaultFromStyle(ai.header || checked ? Typeface.BOLD : 0));
		// A grey row stays grey even on a header, because isBackupSelected is tested before
		// header, so a header with a selected backup shows grey rather than yellow.
		firstHypotheticLine.setTextColor(ai.isBackupSelected ? Color.GRAY : (ai.header ? Color.YELLOW : Color.WHITE));
		secondHypotheticLine.setTextColor(ai.isBackupSelected ? Color.GRAY : (ai.header ? Color.YELLOW : Color.WHITE));

		// Strike through the header line when the app has no package info and is not restorable
		int flag = secondHypotheticLine.getPaintFlags();
		secondHypotheticLine.setPaintFlags(!ai.header || this.app.packageInfo != null || this.app.isRestorable() ?
				flag & ~Paint.STRIKE_THRU_TEXT_FLAG : flag | Paint.STRIKE_THRU_TEXT_FLAG);

		// Set the icon
		if (ai.app != null) {
			launchActionHypo.setImageResource(MainActivity.getAppIcon(app, ai.app));
		} else {
			launchActionHypo.setImageDrawable(null);
		}
		// Only a row whose backup file yields a non-null ArmorHeader gets the unprotect icon;
		// every other row has its image cleared.
		if (ai.app != null && ArmorHeader.parse(ai.app.getFile(false)) != null) {

			backupActionHypo.setImageResource(R.drawable.context_menu_unprotect);
		} else {
			backupActionHypo.setImageDrawable(null);
		}
	}
}
