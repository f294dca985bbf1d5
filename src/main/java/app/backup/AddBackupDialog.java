package app.backup;

import android.app.Activity;

/**
 * Adds one more backup of the app: the same steps as the backup button of the app's dialog,
 * including the prompt about a running process.
 */
final class AddBackupDialog {
	AddBackupDialog(AppEntry app, Activity activity) {
		Runnable none = () -> { };
		new BackupButtonListener2(none, activity, app, none, new DialogProgressDisplay(activity), none).onClick(null);
	}
}
