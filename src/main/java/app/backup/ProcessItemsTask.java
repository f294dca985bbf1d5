/*
 * Runs in the background to write one market-database record for each selected app, posting the
 * app's label and index to the progress display before each write. It then dismisses the progress
 * dialog and shows a success toast with the app count. Finally it releases the display and
 * finishes the activity.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

final class ProcessItemsTask extends DeferredTask {

	ProcessItemsTask(BackupSelectionHandler parent, ArrayList apps, Map records) {
		this.owner = parent;
		this.list = apps;
		this.map = records;
	}

	@Override
	public final void run() {
		ProgressDisplay display = super.owner;
		int runnable = list.size();
		Context context = owner.activity;
		display.show(
			context.getString(R.string.progress_backup_password_encrypting),
			context.getString(R.string.progress_backup_password_encrypting_message),
			runnable,
			null,
			context);
		int exception = 0;
		Iterator entryIt = list.iterator();
		int i;
		// exception holds the zero-based index of the current app; i becomes that index plus one
		// and is carried into exception by the loop header. With three apps, progress is posted
		// for 0, 1 and 2.
		for(; entryIt.hasNext(); exception = i) {
			AppEntry entry = (AppEntry)entryIt.next();
			ProgressController controller = super.owner;
			controller.handler.post(new ProgressUpdateTask(controller, owner.activity.getString(R.string.progress_backup_write_record), entry.label, exception));
			Map entry2 = (Map)((Map) map.get(entry));
			SharedPreferences result = PreferenceManager.getDefaultSharedPreferences(owner.activity);
			i = exception + 1;
			// An app mapped to a stored record has that record inserted. An app mapped to null, or
			// missing from the map, has a record written from the PackageManager instead.
			if (entry2 != null) {
				MarketDatabase.insertRecord(entry.packageName, entry2, result);
			} else {
				MarketDatabase.writeRecord(entry, owner.activity.getPackageManager(), result);
			}
		}

		ProgressController display2 = super.owner;
		// Dismissal goes through the controller's handler, the same way the progress updates do.
		display2.handler.post(new DismissDialogTask(display2));
		display = super.owner;
		String dialog = owner.activity.getString(R.string.dialog_backup_password_success_last, Integer.valueOf(list.size()));
		int errorCode = NotificationHelper.NotificationStyle.STYLE_BIG_PICTURE;
		display.showToast(dialog, 3, null);
		display.release();
		owner.activity.finish();
	}

	private BackupSelectionHandler owner;
	private ArrayList list;
	private Map map;
}
