/*
 * Shows the outcome of a database migration test run as an alert dialog built on the task's
 * context. The title counts successes and failures, and the message lists each failed database
 * path on its own line.
 */
package app.backup;

import android.app.AlertDialog;

import com.pridatia.TitaniumBackup.R;

import java.util.ArrayList;

final class MigrationResultDialog extends SafeRunnable {

	// ==================== Members
	private DbMigrationTestTask task;
	private ArrayList<String> succeeded;
	private ArrayList<String> failed;
	
	
	// ==================== Constructors & destructors
	
	MigrationResultDialog (final DbMigrationTestTask task,
	                       final ArrayList<String> succeeded,
	                       final ArrayList<String> failed) {
		this.task = task;
		this.succeeded = succeeded;
		this.failed = failed;
	}
	
	
	// =================== Overridden methods
	
	@Override
	public final void doWork() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(task.context);
		
		// For example, 3 successes and 1 failure give the title "Database migration test: 3
		// succeeded, 1 failed."
		builder.setTitle("Database migration test: " + succeeded.size() + " succeeded, " + failed.size() + " failed.");
		
		final StringBuilder buf = new StringBuilder();
		for (String failedDb : failed) {
			buf.append(failedDb).append('\n');
		}
		// With no failures the buffer stays empty, so the dialog shows only the title and the
		// close button.
		builder.setMessage(buf);
		
		builder.setNeutralButton(R.string.button_close, null);
		
		builder.show();
	}

	
}
