/*
 * Entry point for a sync. It builds a ProgressController on the given handler and the application
 * context, then asks BackgroundTaskService to start a ProgressStartTask with it. If the service
 * reports the start failed, an "addon invalid" message is posted through the UI display instead.
 */
package app.backup;

import android.app.Activity;
import android.os.Handler;

final class SyncRunnable implements Runnable {

	private Handler handler;
	final Activity activity;
	final AppEntry backupConfig;
	final Runnable onDone;
	private DialogProgressDisplay uiHandler;

	SyncRunnable(Handler handler, Activity activity, AppEntry backupConfig, Runnable onDone,
			DialogProgressDisplay uiHandler) {
		this.handler = handler;
		this.activity = activity;
		this.backupConfig = backupConfig;
		this.onDone = onDone;
		this.uiHandler = uiHandler;
	}

	@Override
	public final void run() {
		// The application context, rather than the activity, backs the controller, so the
		// controller is not tied to the activity instance.
		ProgressController controller = new ProgressController(this.handler, this.activity.getApplication());
		// The controller is passed in whole and also as its handler, context and cancelable parts.
		boolean started = BackgroundTaskService.start(new ProgressStartTask(this), controller, controller.handler, controller.context, controller.cancelable);
		if (!started)
			this.uiHandler.handler.post(new ShowMessageTask(this.uiHandler, activity.getString(R.string.addon_invalid)));
	}
}
