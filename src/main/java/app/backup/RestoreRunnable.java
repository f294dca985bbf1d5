/*
 * Installs an APK to the system, taking the path from the packageName field, and queues a
 * PostRestoreTask to run afterwards. If the install throws an IOException or is interrupted, the
 * trace is printed and onDone runs directly so the caller is not left waiting.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Vector;

final class RestoreRunnable implements Runnable {
	final String packageName;
	final Map fileMap;
	final AppEntry backupConfig;
	final SharedPreferences preferences;
	final int flags;
	final Context context;
	final Runnable onDone;

	RestoreRunnable(String packageName, Map fileMap,
			AppEntry backupConfig, SharedPreferences preferences, int flags,
			Context context, Runnable onDone) {
		this.packageName = packageName;
		this.fileMap = fileMap;
		this.backupConfig = backupConfig;
		this.preferences = preferences;
		this.flags = flags;
		this.context = context;
		this.onDone = onDone;
	}

	@Override
	public final void run() {
		Vector<Runnable> tempTasksList = new Vector<Runnable>();
		// The post-restore task reads this object's fields, which is why they are package-visible
		// finals.
		tempTasksList.add(new PostRestoreTask(this));
		try {
			// packageName is used as a file path here, and no separate package name is passed.
			AddonInstaller.installApkToSystem(this.backupConfig, new File(this.packageName), null,
					tempTasksList, this.context, this.preferences);
			return;
		} catch (IOException ioEx) {
			ioEx.printStackTrace();
		} catch (InterruptedException intEx) {
			intEx.printStackTrace();
		}
		// Reached only when installApkToSystem threw; the successful path returned above.
		this.onDone.run();
	}
}
