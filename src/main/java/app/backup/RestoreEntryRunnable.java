package app.backup;

import java.io.File;
import java.util.LinkedList;

/**
 * Restores one app's data from its folder of an ADB backup: the folders "r" (data root), "f"
 * (files), "db" (databases) and "sp" (shared preferences) are put into the layout of the app's data
 * directory, which is then restored from there.
 */
final class RestoreEntryRunnable implements Runnable {
	private final RestoreQueueRunnable owner;
	private final AppEntry item;
	private final File workDir;

	RestoreEntryRunnable(RestoreQueueRunnable owner, AppEntry item, File workDir) {
		this.owner = owner;
		this.item = item;
		this.workDir = workDir;
	}

	@Override
	public final void run() {
		String root = workDir.getAbsolutePath();
		String data = root + StoragePaths.dataPath + item.packageName;
		// The data path's folders below the work folder, outermost first, for the moves.
		LinkedList<String> parents = new LinkedList<String>();
		for (File dir = new File(data).getParentFile(); !dir.getPath().equals(root); dir = dir.getParentFile()) parents.addFirst(dir.getPath());
		ShellUtils.makeDirectories(null, parents.toArray(new String[0]));
		if (ShellUtils.pathExists(root + "/r")) ShellUtils.moveFile(root + "/r", data);
		else ShellUtils.makeDirectory(data);
		String[][] dirs = { { "f", "files" }, { "db", StoragePaths.databasesDirName }, { "sp", StoragePaths.sharedPrefsDirName } };
		for (String[] d : dirs)
			if (ShellUtils.pathExists(root + "/" + d[0])) ShellUtils.moveFile(root + "/" + d[0], data + "/" + d[1]);
		BackupOps.restoreAppData(item, BackupOps.RestoreMode.FROM_SOURCE, new BackupOps.BackupSource(root, new PropertyCache(null)), owner.owner.activity);
	}
}
