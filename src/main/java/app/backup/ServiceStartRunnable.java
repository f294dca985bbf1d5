/*
 * Runs on the thread spawned by BackgroundTaskService.start. It starts the service, waits until
 * onCreate publishes the instance, takes the wake locks and then runs the deferred task on this
 * same thread.
 */
package app.backup;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

final class ServiceStartRunnable implements Runnable
{
    ServiceStartRunnable(final Context context, final boolean requestWakeLockNew, final DeferredTask taskNew)
    {
        super();

        this.context = context;
        this.requestWakeLock = requestWakeLockNew;
        this.task = taskNew;
    }

    @Override
    public final void run()
    {
        BackgroundTaskService backgroundTaskService;

        synchronized (BackgroundTaskService.lock)
        {
            // start background task service
            final Intent intent = new Intent(this.context, BackgroundTaskService.class);
            // From Android O onward, background starts go through the foreground-service path,
            // which is delegated to the helper here.
            if (AppEntry.isApiAtLeast(Build.VERSION_CODES.O))
                NotificationHelper2.startForegroundService(intent, this.context);
            else
                this.context.startService(intent);

            // wait() releases lock, so onCreate can enter it, set instance and call notifyAll. The
            // loop rechecks after every wakeup, and an interrupt is only logged before waiting
            // again.
            while (BackgroundTaskService.instance == null)
                try
                {
                    BackgroundTaskService.lock.wait();
                }
                catch (final InterruptedException e)
                {
                    e.printStackTrace();
                }

            backgroundTaskService = BackgroundTaskService.instance;
        }

        // restore lock, if necessary
        if (backgroundTaskService.wakeLock != null && !backgroundTaskService.wakeLock.isHeld())
        {
            // acquire wake lock
            Log.i(BackgroundTaskService.TAG, "Acquiring WakeLock.");
            // The partial lock is always taken. The screen lock is taken only when the caller
            // requested it.
            backgroundTaskService.wakeLock.acquire();
        }

        if (this.requestWakeLock)
            if (backgroundTaskService.screenWakeLock != null && !backgroundTaskService.screenWakeLock.isHeld())
            {
                // acquire wake lock
                Log.i(BackgroundTaskService.TAG, "Acquiring WakeLock.");
                backgroundTaskService.screenWakeLock.acquire();
            }

        // The task runs here while the wake locks are held, not on the thread that called start.
        this.task.run();
    }

    private Context context;
    private boolean requestWakeLock;
    private DeferredTask task;
}
