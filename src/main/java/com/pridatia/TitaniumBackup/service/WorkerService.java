package com.pridatia.TitaniumBackup.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.pridatia.common.notification.ForegroundNotifier;

/**
 * Guards instance, running and taskCount. onCreate also notifies on it, so another thread can wait
 * on LOCK until the service exists.
 */
@SuppressWarnings("deprecation")
public final class WorkerService extends Service
{
	private static final String TAG = WorkerService.class.getName();
	static final Object LOCK = new Object();
	static WorkerService instance = null;
	private static boolean running = false;
	private static int taskCount = 0;
	
	/**
	 * Partial wake lock, used to ensure that the device's CPU doesn't fall asleep.
	 */
	PowerManager.WakeLock partialWakeLock;
	
	/**
	 * Screen wake lock, used to keep the screen on (dimmed) while a task is running.
	 */
	PowerManager.WakeLock screenWakeLock;
	
	private ForegroundNotifier notifier;
	
	/**
	 * Acquires the partial wake lock, and the screen wake lock too if requested.
	 */
	void acquireWakeLocks(boolean includeScreen)
	{
		acquireWakeLock(partialWakeLock);
		if( includeScreen ) acquireWakeLock(screenWakeLock);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.i(TAG, "onCreate()");
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notifier = new ForegroundNotifier(this, notificationManager);
		
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		// ON_AFTER_RELEASE keeps the screen on a little longer after release instead of letting it
		// turn off at once.
		screenWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
		
		synchronized( LOCK )
		{
			// Setting instance and calling notifyAll under LOCK wakes every thread waiting on LOCK
			// for the service to be created.
			WorkerService.instance = this;
			WorkerService.LOCK.notifyAll();
		}
	}
	
	@Override
	@Deprecated
	public void onStart(Intent intent, int startId)
	{
		logStart();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		logStart();
		return Service.START_STICKY_COMPATIBILITY;
	}
	
	/**
	 * Logs that the service is starting.
	 */
	private static void logStart()
	{
		Log.i(TAG, "onStart()");
	}
	
	@Override
	public void onDestroy()
	{
		Log.i(TAG, "onDestroy()");
		releaseWakeLocks();
		synchronized( LOCK )
		{
			// Clearing running here lets start2 accept a new task after the service dies in the
			// middle of one.
			if( running ) Log.w(TAG, "Service got destroyed while a task was still running.");
			instance = null;
			running = false;
		}
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	/**
	 * Starts the given task on a new background thread.
	 * 
	 * @param params
	 *            The task parameters.
	 * @param operationQueue
	 *            The queue handed to the task.
	 * @param handler
	 *            Handler, used to send messages to the UI.
	 * @param context
	 *            Context, needed to perform some operations.
	 * @return true if the operation was started. False if an operation was already running, and the new operation
	 *         wasn't started.
	 */
	@SuppressWarnings("unused")
	public static boolean start2(TaskParams params, OperationQueue operationQueue, Handler handler, Context context,
			boolean isGlobal)
	{
		synchronized( LOCK )
		{
			// Only one task runs at a time. A refused call leaves params untouched and does not
			// count.
			if( running ) return false;
			
			running = true;
			taskCount++;
		}
		// This keeps a running counter of started tasks.
		
		params.queue = operationQueue;
		params.handler = handler;
		// The task runs on its own thread, so start2 returns without waiting for it.
		new Thread(new BackupTask(context, isGlobal, params)).start();
		
		return true;
	}
	
	/**
	 * Releases the wake locks and stops the service, if it exists.
	 */
	public static void stop()
	{
		// The field is read once into a local, so a concurrent onDestroy that nulls it cannot
		// cause a failure between the check and the use.
		final WorkerService instance = WorkerService.instance;
		
		if( instance != null )
		{
			instance.releaseWakeLocks();
			synchronized( LOCK )
			{
				// running is cleared before stopSelf, so start2 can accept a new task right away.
				running = false;
			}
			instance.stopSelf();
		}
	}
	
	/**
	 * Moves the service to or from the foreground as requested, then shows the given notification, or cancels it
	 * if it is null.
	 */
	public static void updateForeground(final ForegroundAction action,
			final Notification notification, final int notificationId, final Context context)
	{
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		final WorkerService instance = WorkerService.instance;
		if( instance != null )
		{
			// With no service instance, the foreground state is left alone, but the notification
			// is still posted or cancelled.
			if( action == ForegroundAction.START_FOREGROUND ) instance.notifier
					.startForeground(notificationId, notification);
			else if( action == ForegroundAction.STOP_FOREGROUND ) instance.notifier.stopForeground();
		}
		
		if( notification != null ) notificationManager.notify(notificationId, notification);
		else notificationManager.cancel(notificationId);
	}
	
	private void releaseWakeLocks()
	{
		releaseWakeLock(partialWakeLock);
		releaseWakeLock(screenWakeLock);
	}
	
	static void acquireWakeLock(PowerManager.WakeLock wakeLock)
	{
		// Wake locks count references by default. Acquiring only when not held keeps the count at
		// one, so a single release frees it.
		if( wakeLock != null && !wakeLock.isHeld() )
		{
			Log.i(TAG, "Acquiring WakeLock.");
			wakeLock.acquire();
		}
	}
	
	private static void releaseWakeLock(PowerManager.WakeLock wakeLock)
	{
		if( wakeLock != null && wakeLock.isHeld() )
		{
			Log.i(TAG, "Releasing WakeLock.");
			wakeLock.release();
		}
	}
	
	public static boolean isRunning()
	{
		return running;
	}
	
	/**
	 * @return Number of tasks started so far, or null if no task is running.
	 */
	public static Integer getTaskCount()
	{
		Integer result = null;
		synchronized( LOCK )
		{
			// Returns null while idle, so callers can tell "no task" apart from a count.
			if( running ) result = taskCount;
		}
		return result;
	}
}
