/*
 * DeferredTask that restores an app's data from backup while an indeterminate dialog is shown. It
 * then toasts success or failure, and on success may also post a "reboot recommended"
 * notification. The restore runs synchronously on the running thread between the posts that show
 * and dismiss the dialog. onDone is posted on the task's handler on both outcomes.
 */
package app.backup;

import android.app.Activity;

final class ValidateTask extends DeferredTask {

	private AppEntry backupConfig;
	private ArchiveCache.ArchiveEntry parent;
	private Activity activity;
	private Runnable onDone;

	ValidateTask(AppEntry backupConfig, ArchiveCache.ArchiveEntry parent, Activity activity,
			Runnable onDone) {
		this.backupConfig = backupConfig;
		this.parent = parent;
		this.activity = activity;
		this.onDone = onDone;
	}

	@Override
	public final void run() {
		AppEntry entry = this.backupConfig;
		// An entry is eligible if it is restorable, or if it has package info and is a system app;
		// the null check comes first, so isSystemApp is reached only when packageInfo exists.
		boolean eligible = ((entry.isRestorable()) || ((entry.packageInfo != null) && (entry
				.isSystemApp())));
		boolean shouldWait = false;
		// Example: an eligible entry that is not selectable sets shouldWait; an eligible,
		// selectable entry or an ineligible one leaves it false.
		if ((eligible) && (!this.backupConfig.isSelectable()))
			shouldWait = true;
		String label = AppActionDialog.getAppLabel(this.parent);

		ProgressController controller = this.owner;
		String appName = this.activity.getString(R.string.preparing_restore);
		Activity activity = this.activity;
		int indeterminate = -1;
		controller.progress = indeterminate;
		controller.handler.post(new ShowDialogTask(controller, activity, appName, label, indeterminate, null));
		// The result is computed before the dismissal is posted, so the dialog covers the whole
		// restore.
		boolean done = BackupOps.restoreAppData(this.backupConfig,
				BackupOps.RestoreMode.FROM_BACKUP, this.parent, this.activity);
		ProgressController dismissController = this.owner;
		dismissController.handler.post(new DismissDialogTask(dismissController));
		if (done) {
			ProgressDisplay display = this.owner;
			String successMessage = this.activity.getString(R.string.validate_done,
					label);
			int duration = 8;
			int level = NotificationHelper.NotificationStyle.STYLE_SILENT;
			display.showToast(successMessage, duration, null);
			display.release();
			// The notification is shown only when the restore succeeded and shouldWait was set.
			if (shouldWait) {
				String title = this.activity.getString(R.string.app_name);
				String description = activity.getString(R.string.reboot_recommended);
				boolean notificationStarter = false;
				int serviceMode = BackgroundTaskService.ServiceMode.MODE_IDLE;
				int priority = NotificationHelper.Priority.PRIORITY_DEFAULT;
				int noticationStyle = NotificationHelper.NotificationStyle.STYLE_CUSTOM;
				// FinishingActivity is the activity class handed to the notification. Title and
				// ticker share the app name.
				NotificationHelper.showNotification(this.activity, FinishingActivity.class, title,
						title, description, priority, notificationStarter, serviceMode,
						noticationStyle);
			}
		} else {
			ProgressDisplay display = this.owner;
			String failMessage = this.activity.getString(R.string.validate_fail, label);
			int duration = 8;
			int level = NotificationHelper.NotificationStyle.STYLE_SILENT;
			display.showToast(failMessage, duration, null);
			display.release();
		}
		// Posted after either branch, so the caller is notified whether validation succeeded or
		// failed.
		this.handler.post(this.onDone);
	}
}
