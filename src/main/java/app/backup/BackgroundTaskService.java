/*
 * Runs one deferred task at a time inside a started service that holds wake locks and a
 * notification while the work runs. start claims the static running flag under lock and spawns a
 * thread that starts the service and blocks until onCreate publishes the instance. That thread
 * then takes the wake locks and runs the task. stopTask or onDestroy releases the locks and clears
 * running so a later start can proceed; instance, running and taskCount are shared across threads
 * through the static lock.
 */
package app.backup;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

public final class BackgroundTaskService extends Service
{
	private ForegroundHelper notifier;
	
	
	static final String TAG = BackgroundTaskService.class.getName();
	/**
	 * Monitor guarding instance, running and taskCount, and also the object the start thread waits
	 * on until onCreate sets instance.
	 */
	static final Object lock = new Object();
	static BackgroundTaskService instance = null;
	private static boolean running = false;
	/**
	 * Incremented on each accepted start and never reset in this class, so it counts all starts in
	 * the process.
	 */
	private static int taskCount = 0;
	
	
	public BackgroundTaskService()
	{
		super();
	}
	
	
	@Override
	public final IBinder onBind(final Intent intent)
	{
		// Returning null makes the service start-only, so clients cannot bind to it.
		return null;
	}
	
	
	@Override
	public final void onCreate()
	{
		super.onCreate();
		Log.i(BackgroundTaskService.TAG, "onCreate()");
		
		// create and store required objects
		final NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		this.notifier = new ForegroundHelper(this, notificationManager);
		final PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// The partial lock keeps the CPU running with the screen off. The screen lock below also
		// keeps the screen dimly on, and ON_AFTER_RELEASE restarts the screen timeout when it is
		// released.
		this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, BackgroundTaskService.TAG);
		this.screenWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, BackgroundTaskService.TAG);
		
		// store instance
		synchronized (BackgroundTaskService.lock)
		{
			BackgroundTaskService.instance = this;
			// Wakes the start thread blocked in lock.wait(), which loops until instance is
			// non-null.
			BackgroundTaskService.lock.notifyAll();
		}
	}
	
	
	PowerManager.WakeLock wakeLock;
	PowerManager.WakeLock screenWakeLock;
	
	
	@Override
	public final void onDestroy()
	{
		Log.i(BackgroundTaskService.TAG, "onDestroy()");
		
		// release the lock
		if (this.wakeLock != null && this.wakeLock.isHeld())
		{
			Log.i(BackgroundTaskService.TAG, "Releasing WakeLock.");
			this.wakeLock.release();
		}
		if (this.screenWakeLock != null && this.screenWakeLock.isHeld())
		{
			Log.i(BackgroundTaskService.TAG, "Releasing WakeLock.");
			this.screenWakeLock.release();
		}
		
		synchronized (BackgroundTaskService.lock)
		{
			if (BackgroundTaskService.running == true)
				Log.w(BackgroundTaskService.TAG, "Service got destroyed while a task was still running.");
			// Resetting running lets a later start succeed even if the task never called
			// stopTask.
			BackgroundTaskService.instance = null;
			BackgroundTaskService.running = false;
		}
		
		// chain to base class
		super.onDestroy();
	}
	
	
	@SuppressWarnings("deprecation")
	@Override
	public final void onStart(final Intent intent, final int startId)
	{
		this.showNotification(intent);
	}
	
	
	@Override
	public final int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		this.showNotification(intent);
		// Not sticky: once the system kills the service, it does not recreate it.
		return Service.START_NOT_STICKY;
	}
	
	
	private void showNotification(final Intent intent)
	{
		Log.i(BackgroundTaskService.TAG, "onStart()");
		
		final Class class_ = FinishingActivity.class;
		final String text = this.getString(R.string.background_task_service_started);
		NotificationHelper.showNotification(this, class_, text, text, this.getString(R.string.background_task), NotificationHelper.Priority.PRIORITY_HIGH, true, ServiceMode.MODE_SHOW, NotificationHelper.NotificationStyle.STYLE_SILENT);
	}
	
	
	public static void updateNotification(final int mode, final Notification notification, final int id, final Context context)
	{
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// With a live instance, MODE_SHOW promotes the service to foreground with this
		// notification and MODE_HIDE leaves foreground through the notifier. MODE_IDLE, or no
		// instance, only posts or cancels the notification below.
		if (BackgroundTaskService.instance != null)
			if (mode == ServiceMode.MODE_SHOW)
				BackgroundTaskService.instance.notifier.startForeground2(id, notification);
			else if (mode == ServiceMode.MODE_HIDE)
				BackgroundTaskService.instance.notifier.stopForeground2(true);
		
		// modify notification
		if (notification != null)
			notificationManager.notify(id, notification);
		else
			// cancel this notification
			notificationManager.cancel(id);
	}
	
	
	public static void stopTask()
	{
		// stop service
		final BackgroundTaskService instance = BackgroundTaskService.instance;
		if (instance == null)
			return;
		
		// Locks are released both here and in onDestroy. The isHeld guards keep the second pass
		// from releasing a lock that is no longer held.
		if (instance.wakeLock != null && instance.wakeLock.isHeld())
		{
			Log.i(BackgroundTaskService.TAG, "Releasing WakeLock.");
			instance.wakeLock.release();
		}
		if (instance.screenWakeLock != null && instance.screenWakeLock.isHeld())
		{
			Log.i(BackgroundTaskService.TAG, "Releasing WakeLock.");
			instance.screenWakeLock.release();
		}
		synchronized (BackgroundTaskService.lock)
		{
			BackgroundTaskService.running = false;
		}
		instance.stopSelf();
	}
	
	
	public static boolean start(final DeferredTask task, final ProgressController owner, final Handler handler, final Context context, final boolean requestWakeLock)
	{
		// check whether the background task service is already running
		synchronized (BackgroundTaskService.lock)
		{
			// Only one task runs at a time. A start while running returns false and leaves the
			// task untouched.
			if (BackgroundTaskService.running)
				return false;
			BackgroundTaskService.running = true;
			++BackgroundTaskService.taskCount;
		}
		
		task.owner = owner;
		task.handler = handler;
		
		// start the background task service
		final Runnable runnable = new ServiceStartRunnable(context, requestWakeLock, task);
		// Service startup and the wait for onCreate happen on this new thread, so start returns to
		// its caller at once.
		new Thread(runnable).start();
		
		return true;
	}
	
	
	public static Integer getRunningCount()
	{
		synchronized (BackgroundTaskService.lock)
		{
			// Returns the cumulative start count while a task runs, and null otherwise. For
			// example, after three starts with the third still running, it returns 3.
			if (BackgroundTaskService.running)
				return BackgroundTaskService.taskCount;
		}
		
		return null;
	}
	
	
	public static boolean isRunning()
	{
		// Reads the flag without the lock, so the answer may be stale by the time the caller acts
		// on it.
		return BackgroundTaskService.running;
	}
	
	
	public enum WakeLockMode
	{
		SCREEN_DIM_WAKE_LOCK, PARTIAL_WAKE_LOCK, DISABLED;
	}
	
	
	/**
	 * Int constants passed as the mode argument of updateNotification and
	 * NotificationHelper.showNotification.
	 */
	public static final class ServiceMode
	{
		public static final int MODE_SHOW = 1;
		public static final int MODE_HIDE = 2;
		public static final int MODE_IDLE = 3;
		
		private static final int[] VALUES =
		new int[]
		{
			ServiceMode.MODE_SHOW, ServiceMode.MODE_HIDE, ServiceMode.MODE_IDLE
		};
		
		
		protected ServiceMode()
		{
			super();
		}
	}
}
