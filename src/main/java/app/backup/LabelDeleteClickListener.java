/*
 * Handles the delete button of a label dialog, with the label identified throughout by
 * host.label.size. It checks in turn whether the label is still used by channel filter criteria,
 * channels, the uninstall setting, any of four cloud backup label lists or the external-data label
 * setting. The first match shows a toast and stops. Otherwise it counts the packages with the
 * label and, depending on the confirm-deletion policy, either opens a confirmation dialog handled
 * by ConfirmClickListener4 or runs onDone and dismisses directly.
 */
package app.backup;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.pridatia.TitaniumBackup.R;

final class LabelDeleteClickListener
implements View.OnClickListener {

	/**
	 * Package-visible so ConfirmClickListener4 can reach onDone and dismiss.
	 */
	final LabelDialog host;

	LabelDeleteClickListener(final LabelDialog host) {
		this.host = host;
	}

	@SuppressWarnings("null")
	@Override
	public final void onClick(final View v) {
		final SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(this.host.getContext());

		// If a filter criterion refers to this label, don't allow the deletion.
		final SQLiteDatabase filterSchedDb = 
				new FilterDatabaseHelper(this.host.getContext()).getReadableDatabase();
		final Cursor cursor = filterSchedDb.query(
				"v_filters_criteria_params", 
				new String[] { "value" }, "type = ?", 
				new String[] { ChannelMap.Table.LABELS_TB.name() }, null, null, null);
		boolean in_filter_list = false;
		final int cname_value = cursor.getColumnIndexOrThrow("value");
		// Criterion values are matched by prefix on the id plus a dash: for id 12 the prefix is
		// "12-", so "12-x" matches and "123-x" does not.
		final String id_str =
				Long.toString(this.host.label.size) + "-";
		while (cursor.moveToNext()) {
			if (cursor.getString(cname_value)
					.startsWith(id_str)) {
				in_filter_list = true;
				break;
			}
		}
		// The cursor and database are closed before the result is acted on, so the early return
		// does not leave them open.
		cursor.close();
		filterSchedDb.close();
		if (in_filter_list) {
			ToastHelper.showToast(
					ToastHelper.appContext.getString(
							R.string.settings_label_in_channel_filters), Toast.LENGTH_SHORT);
			return;
		}

		// If a channel filters by this label, do not delete.
		final SQLiteDatabase idqDb = new ScheduleDbHelper(this.host.getContext()).getReadableDatabase();
		final Cursor idqCur = idqDb.query(
				"channels", new String[] { "_id" }, 
				"filterByLabelId = " + this.host.label.size,
				null, null, null, null);
		// One matching channel row is enough; moveToNext is true only if the query returned at
		// least one row.
		boolean need_set_later = idqCur.moveToNext();
		idqCur.close();
		idqDb.close();
		if (need_set_later) {
			ToastHelper.showToast(
					ToastHelper.appContext.getString(
							R.string.settings_label_in_channel), Toast.LENGTH_SHORT);
			return;
		}

		// If a setting points at this label, don't allow it to be deleted.
		if (PrefUtils.getUninstallNandLockedSystemAppsInLabel(prefs)
				.equals(Long.toString(this.host.label.size))) {
			ToastHelper.showToast(
					ToastHelper.appContext.getString(
							R.string.settings_set_some_select), Toast.LENGTH_SHORT);
			return;
		}

		// If one of the backup label lists contains this label, don't allow it to be deleted.
		if (BackupConstants.parseLabelIds(
				PrefUtils.getTicloudBackupLabels(prefs)).contains(this.host.label.size)) {
			ToastHelper.showToast(
					this.host.context.getString(
							2131166260, 
							TiCloudProvider.getProviderLabel(this.host.context)), Toast.LENGTH_SHORT);
			return;
		}

		if (BackupConstants.parseLabelIds(
				PrefUtils.getDropboxBackupLabels(prefs)).contains(this.host.label.size)) {
			ToastHelper.showToast(
					this.host.context.getString(
							2131166260, 
							DropboxBackend.getAppName(this.host.context)), Toast.LENGTH_SHORT);
			return;
		}

		if (BackupConstants.parseLabelIds(
				PrefUtils.getBoxBackupLabels(prefs)).contains(this.host.label.size)) {
			ToastHelper.showToast(
					this.host.context.getString(
							2131166260, 
							BoxProvider.getAppName(this.host.context)), Toast.LENGTH_SHORT);
			return;
		}

		if (BackupConstants.parseLabelIds(
				PrefUtils.getGdriveBackupLabels(prefs)).contains(this.host.label.size)) {
			ToastHelper.showToast(
					this.host.context.getString(
							2131166260, 
							GoogleDriveStorage.getAppName(this.host.context)), Toast.LENGTH_SHORT);
			return;
		}

		// If the external data setting depends on this label, disallow.
		final BackupOps.ExternalDataMode ext_data_option = PrefUtils.getBackupAppExternalData(prefs);
		// Only the two label-dependent modes are checked; with any other mode, a stored label id
		// does not block deletion.
		if (((ext_data_option == BackupOps.ExternalDataMode.ENABLED_IF_IN_LABEL)
				|| (ext_data_option == BackupOps.ExternalDataMode.ENABLED_IF_NOT_IN_LABEL))
				&& PrefUtils.getBackupAppExternalDataLabel(prefs).equals(Long.toString(this.host.label.size))) {
			ToastHelper.showToast(
					ToastHelper.appContext.getString(
							2131166069), Toast.LENGTH_SHORT);
			return;
		}

		int num_packages = 0;
		final SQLiteDatabase packagesDb = new LabelDatabaseHelper(this.host.getContext()).getReadableDatabase();
		final Cursor cur = packagesDb.query("packages", null, 
				"id_label = " + this.host.label.size, null, null, null, null);
		// getCount gives the number of package rows for the label; the rows themselves are not
		// read.
		num_packages = cur.getCount();
		cur.close();
		packagesDb.close();
		final AppActionDialog.SkipPolicy label_setting = PrefUtils.getConfirmLabelDeletion(
				PreferenceManager.getDefaultSharedPreferences(this.host.context));
		// Confirmation is asked only under IF_NOT_EMPTY with at least one package; any other
		// policy, or an empty label, runs onDone at once.
		if ((label_setting == AppActionDialog.SkipPolicy.IF_NOT_EMPTY)
				&& (num_packages != 0)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.host.context);
			builder.setTitle(R.string.deletelabel_confirm_title);
			builder.setMessage(R.string.deletelabel_confirm_message);
			builder.setPositiveButton(R.string.dialog_ok, 
					new ConfirmClickListener4(this));
			// Cancel has no listener, so onDone is not run and the label dialog stays open.
			builder.setNegativeButton(R.string.dialog_cancel, 
					null);
			builder.show();				
		} else {
			this.host.onDone.run();
			this.host.dismiss();
		}
	}

}
