package app.backup;

import com.pridatia.TitaniumBackup.MainActivity;

import java.io.File;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Restores the apps of a CWM/TWRP backup from the extraction directory, one per pass: the APK is
 * installed first (the install runs this task again when done), then the data directory is copied
 * back and given to the app. When the queue is empty, the temporary files are removed and the
 * screen closes.
 */
final class RestoreWorker implements Runnable {
	private final RestoreTask2 task;
	private final LinkedList pending;
	private final File mountPoint;
	private final String root;
	private final boolean[] warn;
	private AppEntry current;
	private int index;

	RestoreWorker(RestoreTask2 task, LinkedList pending, File mountPoint, String root, boolean[] warn) {
		this.task = task;
		this.pending = pending;
		this.mountPoint = mountPoint;
		this.root = root;
		this.warn = warn;
	}

	@Override
	public final void run() {
		AppLabelResolver activity = task.context;
		while (true) {
			if (current != null && task.includeFiles)
				restoreData(current);
			if (pending.isEmpty())
				break;
			current = (AppEntry) pending.remove();
			task.owner.updateProgress(activity.getString(R.string.working_restoring), current.label, index++);
			String apk = task.remapNames ? (String) task.renames.get(current.packageName) : null;
			if (apk != null) {
				File installFile = ArchiveCache.getInstallApkFile(false, activity);
				BackupOps.copyPath(root + "/" + apk, installFile.getAbsolutePath());
				Vector<Runnable> next = new Vector<Runnable>();
				next.add(this);
				try {
					PackageActions.install(current.packageName, installFile, false, false, activity, next);
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		AppLabelResolver.access$2000(activity, mountPoint);
		ShellUtils.deleteTree(root);
		task.owner.handler.post(new DismissDialogTask(task.owner));
		task.owner.showToast(activity.getString(R.string.prog_restore_done), NotificationHelper.NotificationStyle.STYLE_BASIC, null);
		if (warn[0]) {
			String title = activity.getString(R.string.restore_finished_warnings);
			NotificationHelper.showNotification(activity, FinishingActivity.class, title, title, activity.getString(R.string.restore_finished_notification),
				NotificationHelper.Priority.PRIORITY_DEFAULT, false, BackgroundTaskService.ServiceMode.MODE_IDLE, NotificationHelper.NotificationStyle.STYLE_CUSTOM);
		}
		task.owner.release();
		activity.finish();
	}

	/** Copies the app's data from the backup over its data directory; only for installed apps. */
	private void restoreData(AppEntry app) {
		app.refreshPackageInfo(task.context.getPackageManager());
		current = null;
		if (app.packageInfo == null)
			return;
		String source = root + "/" + AppLabelResolver.TWRP_DIR + app.packageName;
		if (!ShellUtils.pathExists(source))
			return;
		if (app.isSystemApp())
			warn[0] = true;
		try {
			BackupOps.clearAppData(app, false);
			new ShellCommand(MainActivity.busybox + " cp -a \"" + source + "/.\" \"" + app.getDataDir() + "/\"").delegate.getLength();
			BackupOps.setDataOwnership(app.getUid(), app.getUid(), app.getDataDir(), false, true, false, null, false, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
