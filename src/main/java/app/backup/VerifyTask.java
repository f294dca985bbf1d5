package app.backup;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;

/**
 * Batch: checks every backup (or only the newest one) of each app and shows the problems found in
 * ItemListActivity.
 */
final class VerifyTask implements Runnable {
	private final ProgressDisplay progress;
	private final Context context;
	private final ArrayList<AppEntry> apps;
	private final boolean latestOnly;
	private final CancelFlag cancelFlag;
	private final EntryList report;

	VerifyTask(ProgressDisplay progress, Context context, ArrayList apps, boolean latestOnly, CancelFlag cancelFlag, EntryList report) {
		this.progress = progress;
		this.context = context;
		this.apps = apps;
		this.latestOnly = latestOnly;
		this.cancelFlag = cancelFlag;
		this.report = report;
	}

	@Override
	public final void run() {
		int[] failures = new int[1];
		int i = 0;
		for (AppEntry app : apps) {
			if (cancelFlag.cancelled) {
				progress.showToast(context.getString(R.string.operation_canceled), NotificationHelper.NotificationStyle.STYLE_SILENT, null);
				progress.release();
				return;
			}
			progress.updateProgress(context.getString(R.string.verify_backups_header), app.label, i++);
			// Checksums already verified for this app, so a shared APK or odex is checked once.
			Set<String> apkMd5s = new HashSet<String>(), odexMd5s = new HashSet<String>();
			SortedMap<Long, ArchiveCache.ArchiveEntry> archives = ArchiveCache.getArchives(app.packageName);
			for (ArchiveCache.ArchiveEntry archive : latestOnly ? archives.tailMap(archives.lastKey()).values() : archives.values())
				ActivityNavigator.checkBackupProblems(app, archive, apkMd5s, odexMd5s, report, failures, context);
		}
		String done = context.getString(R.string.verify_backups_done, failures[0]);
		report.entries.add(new AppEntry2(4, done, null, null, null));
		progress.dismiss();
		progress.showToast(done, NotificationHelper.NotificationStyle.STYLE_BASIC, null);
		ItemListActivity.pendingItems = report;
		context.startActivity(new Intent(context, ItemListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		progress.release();
	}
}
