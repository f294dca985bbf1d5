/*
 * Runs after CsvExportThread posts it, taking the context from the export's source and opening the
 * share chooser with the CSV intent, a resource title and the file name.
 */
package app.backup;

import android.content.Context;
import android.content.Intent;

import com.pridatia.TitaniumBackup.MainActivity;

final class ShareIntentTask implements Runnable {
	private CsvExportThread task;
	private Intent intent;
	private String fileName;

	ShareIntentTask(CsvExportThread task, Intent intent, String fileName) {
		this.task = task;
		this.intent = intent;
		this.fileName = fileName;
	}

	public final void run() {
		final Context ctx = task.owner.source.getContext();
		MainActivity.showShareChooser(intent, ctx.getString(2131166002), fileName, ctx);
	}
}
