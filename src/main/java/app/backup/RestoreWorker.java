package app.backup;

import java.io.File;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Restores the apps of a CWM/TWRP backup from the extraction directory, one per pass: the APK is
 * installed first (the install removes its copy, then runs this task again), then the app's data is
 * restored from the extraction directory (BackupStatusRunnable). When the queue is empty, the
 * temporary files are removed and the screen closes.
 */
final class RestoreWorker implements Runnable {
	final RestoreTask2 task;
	private final LinkedList pending;
	private final File mountPoint;
	final String backupDir;
	private final boolean[] warn;
	/** The current app's data comes without a fresh install of its APK, so the app may be running. */
	boolean killFirst;
	private AppEntry current;
	private int index;

	RestoreWorker(RestoreTask2 task, LinkedList pending, File mountPoint, String backupDir, boolean[] warn) {
		this.task = task;
		this.pending = pending;
		this.mountPoint = mountPoint;
		this.backupDir = backupDir;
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
			killFirst = apk == null;
			if (apk != null) {
				File installFile = ArchiveCache.getInstallApkFile(false, activity);
				BackupOps.copyPath(backupDir + "/" + apk, installFile.getAbsolutePath());
				Vector<Runnable> next = new Vector<Runnable>();
				next.add(new PathListTask(task.owner, installFile));
				next.add(this);
				try {
					PackageActions.install(current.packageName, installFile, false, false, activity, next);
					return;
				} catch (Exception e) {
					killFirst = true;
					e.printStackTrace();
				}
			}
		}
		AppLabelResolver.access$2000(activity, mountPoint);
		ShellUtils.deleteTree(backupDir);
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

	/** Restores the app's data from the extraction directory; a system app's restore warns at the end. */
	private void restoreData(AppEntry app) {
		app.refreshPackageInfo(task.context.getPackageManager());
		current = null;
		if ((app.packageInfo != null || app.isRestorable()) && app.isSystemApp())
			warn[0] = true;
		new BackupStatusRunnable(this, app, app.packageName).run();
	}
}
