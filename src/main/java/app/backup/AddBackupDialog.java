package app.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.pridatia.TitaniumBackup.R;

/**
 * "Add backup ...": asks before adding one more backup of the app, with how many it has and how
 * many are kept; the backup then runs as from the backup button of the app's dialog, including
 * the prompt about a running process, and the list shows the new backup.
 */
final class AddBackupDialog extends AlertDialog {
	AddBackupDialog(final AppEntry app, final Activity activity) {
		super(activity);
		int kept = PrefUtils.getMaxBackupsPerApp(PreferenceManager.getDefaultSharedPreferences(activity));
		setTitle(R.string.add_backup);
		setMessage(activity.getString(R.string.add_backup_message, app.label, ArchiveCache.getArchives(app.packageName).size(), kept));
		final Runnable none = () -> { };
		setButton(BUTTON_POSITIVE, activity.getString(R.string.backup), (DialogInterface d, int which) ->
			new BackupButtonListener2(none, activity, app, new RefreshAdapterTask((CloudSync) null), new DialogProgressDisplay(activity), none).onClick(null));
		setButton(BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
		show();
	}
}
