/*
 * Reacts to system broadcasts about boot, external app storage and package replacement. After boot
 * it schedules the next wake-up and then does one of two things. If a pending restore directory
 * exists, it starts a background task with a progress controller. Otherwise it may start a package
 * scan, depending on a stored label. The external storage actions refresh the widgets, and
 * available storage and package replacement also reschedule the wake-up. Other actions are
 * ignored.
 */
package com.pridatia.TitaniumBackup.schedules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import app.backup.BackgroundTaskService;
import app.backup.AppContext;
import app.backup.DialogProgressDisplay;
import app.backup.PackageScanThread;
import app.backup.PrefUtils;
import app.backup.ProgressController;
import app.backup.ResultRunnable;
import app.backup.RestoreUtils;
import app.backup.ScheduleService;
import app.backup.ShowToastTask;

import com.pridatia.TitaniumBackup.MyWidget;
import com.pridatia.TitaniumBackup.R;

public final class BootReceiver extends BroadcastReceiver {
	
	// ==================== Constants
	private static final String TAG = BootReceiver.class.getName();

	
	// ==================== Overridden methods
	
	@Override
	public final void onReceive (final Context context,
	                             final Intent intent) {
		
		final String action = intent.getAction();
		
		// Boot is the only branch that can start work beyond scheduling and refreshing widgets.
		if ( Intent.ACTION_BOOT_COMPLETED.equals(action) ) {
			Log.i(TAG, "Boot has completed => Scheduling next wake-up ..."); 
			ScheduleService.scheduleNextWakeup(null, context);
			
			// A restore that is still pending takes priority, so the package scan is skipped on
			// that boot.
			if ( RestoreUtils.dataRestoreDir().exists() ) {
				// A pending restore directory exists => run the background task on it

				// Instantiate the helper classes that will perform the following actions on the UI thread
				Handler handler = new Handler();
				// This display is used only to post the error toast if the background task cannot
				// start.
				DialogProgressDisplay display = new DialogProgressDisplay(context);
				// The controller is built on the application-wide context rather than the
				// receiver's context.
				ProgressController progressDisplay = new ProgressController(
					handler,
					AppContext.appContext);

				// Launch the background operation and report a failure to start it
				final ResultRunnable task = new ResultRunnable(context);
				// The handler, context and cancel flag all come from the same controller, so
				// progress updates go through its handler.
				if (!BackgroundTaskService.start(task, progressDisplay, progressDisplay.handler,
				                                 progressDisplay.context, progressDisplay.cancelable)) {
					String msg = context.getString(R.string.title_error);
					display.handler.post (new ShowToastTask(display, msg));
				}

			} else {
				// Start the package scan if the setting is not empty
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				final String uninstallNandLockedSystemAppsInLabel = PrefUtils.getUninstallNandLockedSystemAppsInLabel(prefs);
				// An empty label means the scan is off; for example, "" skips the thread, while
				// any other text starts it with that label.
				final boolean uninstallNandLockedSystemApps = !uninstallNandLockedSystemAppsInLabel.equals("");
				if (uninstallNandLockedSystemApps) {
					new PackageScanThread(context, uninstallNandLockedSystemAppsInLabel).start();
				}
			}
		} else if ( Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action) ) {
			Log.i(TAG, "External applications are available => Scheduling next"
					+ " wake-up and refreshing widgets ...");
			ScheduleService.scheduleNextWakeup(null, context);
			// Widgets are redrawn because the set of apps that can be reached changed.
			MyWidget.refreshWidgets(context);
		} else if ( Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action) ) {
			Log.i(TAG, "External applications are unavailable " +
			           "=> Refreshing widgets ...");
			// Only the widgets are refreshed here, and no wake-up is scheduled.
			MyWidget.refreshWidgets(context);
		} else if ( Intent.ACTION_PACKAGE_REPLACED.equals(action) ) {
			Log.i(TAG, "Application package was replaced (eg: upgraded) => Scheduling" +
			            " next wake-up ...");
			// The wake-up is scheduled again after the package is replaced.
			ScheduleService.scheduleNextWakeup(null, context);
		}
	}
	
}
