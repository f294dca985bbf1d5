package app.backup;

import android.content.Context;
import android.util.Log;

import com.pridatia.TitaniumBackup.MainActivity;
import com.pridatia.TitaniumBackup.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Tests database migration for every listed app and stops at the first database that fails.
 */
final class DbMigrationTestTask extends DeferredTask {

	final Context context;
	
	DbMigrationTestTask (final Context context) {
		this.context = context;
	}

	@Override
	public final void run() {
		final ArrayList<String> succeeded = new ArrayList<String>();
		final ArrayList<String> failed = new ArrayList<String>();
		final Vector<AppEntry> apps = MainActivity.getAppEntries();

		// Show a progress dialog 
		owner.show(context.getString(R.string.db_migration_test_title),
		           context.getString(R.string.delete_msg_detail),
		           apps.size(), null, context);

		// Run migration tests on all apps
		boolean anyError = false;
		// apps.size() is read again on each pass.
		for (int i = 0; i < apps.size(); i++) {
			final AppEntry app = apps.elementAt(i);

			// Update the progress controller
			owner.handler.post(new ProgressUpdateTask(owner,
			                                    "Testing DB migration",
			                                    app.name + " (" + app.packageName + ")",
			                                    i));
			Log.i(AddonInstaller.CLASS_NAME, "Testing with app: " + app.name + " (" + app.packageName + ")");

			// Directories to list the app's databases from (the second one only if enabled)
        	final String defaultPath = StoragePaths.dataPath + app.packageName;
        	// The second directory is listed only when useDataExternal is set. Otherwise null is
        	// passed.
        	final String deviceProtectedPath = (MainActivity.useDataExternal)
        	                                 ? "/dbdata/databases/" + app.packageName
        	                                 : null;
        	
			// Test every listed database, except for the excluded packages
        	if (!app.packageName.startsWith("com.acmedev.") &&
        	    !app.packageName.startsWith("com.rectangularsoftware.") &&
        	    !app.packageName.equals("com.android.providers.contacts") &&
        	    !app.packageName.equals("com.google.android.googlequicksearchbox")) {
				try {
					String dbName = null;
					final ShellCommand dbCmd = BackupOps.createFindCommand(defaultPath, deviceProtectedPath);

					// Each output line of the find command is one database path.
					while ((dbName = dbCmd.delegate.getReader().readLine()) != null) {
						Log.i(AddonInstaller.CLASS_NAME, " - Testing with DB: " + dbName);

						// Copy the database to a temporary file and run the migration on it
						boolean success = false;
						// Every database reuses the same temp.db in the files dir, so each copy
						// overwrites the previous one.
						final File temp = new File(context.getFilesDir(), "temp.db");
						final String dbTarget = temp.getAbsolutePath();
						BackupOps.copyApkWithPermissions(dbName, dbTarget);
						try {
							// Any Throwable from the migration counts as a failure, and success
							// stays false.
							success = DatabaseMigrator.migrateDatabase(dbName, dbTarget, true, context);
						} catch (final Throwable t) {
							t.printStackTrace();
						}
						
						// List the database as succeeded / failed
						Log.i(AddonInstaller.CLASS_NAME, " => Success = " + success);
						if (success) {
							succeeded.add(dbName);
						} else {
							failed.add(dbName);
						}
						
						// On failure, consume the remaining output and stop testing
						if (!success) {
							// The rest of the output is read and discarded before the loop exits
							// and the command is waited for.
							while ((dbName = dbCmd.delegate.getReader().readLine()) != null) {}
							anyError = true;
							// On failure temp.db is kept. anyError then also stops the loop over
							// apps.
							break;
						}
						
						// Delete the temporary copy
						if (success) { temp.delete(); }
					}

					// Wait until the shell command exits
					dbCmd.delegate.getLength();
				} catch (IOException e) {
					// I/O and interrupt errors are only printed. They do not set anyError, so
					// testing goes on with the next app.
					e.printStackTrace();
				}
			}
			
			// If there was an error on migration, break
			if (anyError) { break; }
		}
		
		// Dismiss the progress dialog and report the succeeded / failed list
		owner.handler.post(new DismissDialogTask(owner));
		// The lists are handed over without copying. This task adds nothing to them after this
		// point.
		handler.post(new MigrationResultDialog(this, succeeded, failed));
		int silentStyle = NotificationHelper.NotificationStyle.STYLE_SILENT;
		owner.showToast("Finished DB migration test",
		                8,
		                null);
		// Release comes after the dismiss, the result dialog and the toast have been requested.
		owner.release();
	}

}
