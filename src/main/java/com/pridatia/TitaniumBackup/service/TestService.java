package com.pridatia.TitaniumBackup.service;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.pridatia.TitaniumBackup.NopActivity;
import com.pridatia.TitaniumBackup.R;
import com.pridatia.TitaniumBackup.journal.Journal;
import com.pridatia.TitaniumBackup.notification.NotifChannel;
import com.pridatia.TitaniumBackup.tools.Notification;
import com.pridatia.TitaniumBackup.tools.SafeRunnable;

/**
 * Runs one background task at a time and relays its progress to a dialog and a notification. All
 * GUI work is posted to the Handler.
 */
public final class TestService implements NotifChannel
{
	private static final boolean DEBUG_service_onCreate_onDestroy = false;
	private static final boolean DEBUG_onPause_onResume = false;

	private enum TickerMode { ALWAYS, ONLY_IF_BACKGROUND, NEVER };
	
	/**
	 * Static, so the one-task limit spans every TestService instance. Only notify_finish() clears
	 * it.
	 */
	private static boolean isTaskRunning = false;
	public static Journal lastJournal = null;
	
	private final Handler mHandler;
	
	private Context clientContext = null;
	private boolean isAppInBackground = true; // at first the application is considered to be in the background
	private PersistentProgressDialog persistentProgressDialog = null;

	// number of steps of the current progress, used to compute the percentage
	private int nbrSteps;

	public TestService(Handler mHandler)
	{
		// save the handler
		this.mHandler = mHandler;
	}

	public boolean runTask(TaskRunnable taskRunnable)
	{
		boolean wasStarted;
		// A second task is refused rather than queued, and the caller gets false.
		if (isTaskRunning)
		{
			wasStarted = false;
		}
		else
		{
			isTaskRunning = true;
			taskRunnable.notifChannel = this;
			taskRunnable.mHandler = mHandler;
			(new Thread(taskRunnable)).start();
			wasStarted = true;
		}
		return wasStarted;
	}
	
	/**
	 * Shows the progress dialog. The dialog itself is created through the Handler.
	 * @param msg
	 * @param nbrSteps
	 * @param cancelListener
	 * @param clientContext
	 */
	public void notify_startProgress(final String msg, final int nbrSteps, final DialogInterface.OnCancelListener cancelListener, final Context clientContext)
	{
		// Stored on the calling thread, so the posted progress updates and notify_finish() see
		// them even before the posted dialog exists.
		this.nbrSteps = nbrSteps;
		this.clientContext = clientContext;

		// start the dialog
		mHandler.post(new SafeRunnable() {
			@Override
			public void safeRun()
			{
				assert (clientContext != null);
				assert (persistentProgressDialog == null);
				
				persistentProgressDialog = new PersistentProgressDialog(msg, nbrSteps, cancelListener, clientContext) {
					@Override
					public void onWindowFocusChanged(boolean hasFocus)
					{
						Log.i(TestService.class.getName(), "onWindowFocusChanged(): " + hasFocus);
						// Focus of the dialog window decides whether later messages become
						// notifications or toasts.
						isAppInBackground = !hasFocus;
					}
				};
			}
		});
	}

	/**
	 * Updates the progress dialog and the notification through the Handler.
	 * @param appName
	 * @param msg Note that the caller should NOT display the % progress, since it will be added for you.
	 * @param progress
	 */
	public void notify_updateProgress(final String appName, final String msg, final int progress)
	{
		final String _appName, _msg;
		if (appName != null)
		{
			// For example, appName "Foo" and msg "Bar" give "Foo: Bar" in the dialog. The
			// notification gets the raw parts and builds its own text.
			_appName = appName + ": ";
			_msg = _appName + msg;
		}
		else
		{
			_appName = "";
			_msg = msg;
		}
		
		mHandler.post(new SafeRunnable() {
			@Override
			public void safeRun()
			{
				int percentage;
				
				assert (persistentProgressDialog != null);
				
				persistentProgressDialog.updateProgress(_msg, progress);
				
				// Integer division truncates: 3 of 12 steps gives 25, and 1 of 3 gives 33. With 0
				// steps it shows 100 instead of dividing by zero.
				if (nbrSteps != 0)
					percentage = progress * 100 / nbrSteps;
				else
					percentage = 100;
				
				// update the notification
				showNotification(percentage, appName, msg, true, TickerMode.NEVER, Notification.ClearingMode.NEVER, true, null);
			}
		});
	}
	
	/**
	 * Closes the progress dialog through the Handler.
	 */
	public void notify_closeProgress()
	{
		mHandler.post(new SafeRunnable() {
			@Override
			public void safeRun()
			{
				assert (persistentProgressDialog != null);
				
				// Cleared so the next notify_startProgress() starts from no dialog.
				persistentProgressDialog.dismiss();
				persistentProgressDialog = null;
			}
		});
	}
	
	/**
	 * Shows a message notification through the Handler.
	 * @param _msg
	 */
	public void notify_message(final String _msg)
	{
		mHandler.post(new SafeRunnable() {
			@Override
			public void safeRun()
			{
				showNotification(null, null, _msg, true, TickerMode.ALWAYS, Notification.ClearingMode.ON_CLICK, false, null);
			}
		});
	}
	
	/**
	 * Shows the final notification and marks the task as finished, through the Handler.
	 * @param _msg
	 * @param classToLaunch
	 */
	public void notify_finish(final String _msg, final Class classToLaunch)
	{
		if (clientContext == null)
		{
			// Only logs; the final notification is still posted below.
			Log.w(TestService.class.toString(), new Exception("FIXME: Called notify_finish() without calling notify_startProgress() first."));
		}
		
		mHandler.post(new SafeRunnable() {
			@Override
			public void safeRun()
			{
				showNotification(null, null, _msg, true, TickerMode.ALWAYS, Notification.ClearingMode.ON_CLICK, false, classToLaunch);
				// Cleared on the handler thread after the final notification, so runTask() refuses
				// new tasks until then.
				isTaskRunning = false;
				stopServiceIfNeeded();
			}
		});
	}

	private void showNotification(final Integer percentage, final String appName, String _msg, final boolean notifEvenIfForeground,
			final TickerMode tickerMode, final Notification.ClearingMode canBeCleared, final boolean isOngoing, Class classToLaunch)
	{
		String msg, title;

		if (classToLaunch == null)
			classToLaunch = NopActivity.class;

		if (appName != null)
		{
			final String _appName;
			_appName = appName + ": ";
			msg = _appName + _msg;
		}
		else
			msg = _msg;
		
		// For example, 25 and "Foo: Bar" give "25% - Foo: Bar". _msg keeps no app name because the
		// title carries it.
		if (percentage != null)
		{
			msg = percentage + "% - " + msg;
			_msg = percentage + "% - " + _msg;
		}
		
		// need a client context to show the toast or the notification:
		if (clientContext == null)
		{
			Log.w(TestService.class.toString(), "FIXME: showNotification() could not display notification: \"" + msg + "\"");
		}
		else if (isAppInBackground || notifEvenIfForeground)
		{
			final boolean showTicker;
			Context mgrContext = clientContext;
			
			// ONLY_IF_BACKGROUND shows a ticker only while the dialog window lacks focus.
			if (tickerMode == TickerMode.ALWAYS || (tickerMode == TickerMode.ONLY_IF_BACKGROUND && isAppInBackground))
				showTicker = true;
			else
				showTicker = false;
			
			String tickerText = mgrContext.getString(R.string.app_name) + " - " + msg;
			
			title = mgrContext.getString(R.string.app_name);
			
			if (appName != null)
				title += " - " + appName;
			
			Notification.showMessage(mgrContext, classToLaunch, (showTicker ?  tickerText : null), title, _msg, canBeCleared, isOngoing);
		}
		else
		{
			// The app is in the foreground: show a toast instead of a notification
			Toast.makeText(clientContext, msg, Toast.LENGTH_LONG).show();
			// Reached only when notifEvenIfForeground is false and the app has focus. It clears
			// any earlier notification.
			Notification.clearMessage(clientContext);
		}
	}
	
	private void stopServiceIfNeeded()
	{
	}
	
	public static boolean isTaskRunning()
	{
		return isTaskRunning;
	}
}
