package app.backup;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Moves a service into or out of the foreground through reflection, so the same code runs whether
 * the platform has startForeground or only setForeground.
 */
public final class ForegroundHelper {
    private static final String TAG = ForegroundHelper.class.getName();
    private Integer lastNotificationId;
    private Method setForegroundMethod;
    private Method startForegroundMethod;
    private Method stopForegroundMethod;
    private final Service service;
    private final NotificationManager notificationManager;

    public ForegroundHelper(Service service, NotificationManager notificationManager) {
        this.service = service;
        this.notificationManager = notificationManager;

        // Prefer startForeground/stopForeground; fall back to setForeground on older platforms
        try {
            this.startForegroundMethod = Service.class.getMethod("startForeground", new Class[] { Integer.TYPE, Notification.class });
            this.stopForegroundMethod = Service.class.getMethod("stopForeground", new Class[] { Boolean.TYPE });
        } catch (NoSuchMethodException ignored) {
            // Start and stop are cleared together, so each call picks the same path as its
            // counterpart.
            this.startForegroundMethod = null;
            this.stopForegroundMethod = null;

            try {
                this.setForegroundMethod = Service.class.getMethod("setForeground", new Class[] { Boolean.TYPE });
            } catch (NoSuchMethodException e) {
                // With neither method available, construction fails, so every instance has one
                // usable path.
                throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground !");
            }
        }
    }

    /**
     * Reflection failures are logged, not thrown, so a failed foreground change never reaches the
     * caller.
     */
    private void invokeSafely(Method method, Object[] arguments) {
        try {
            method.invoke(this.service, arguments);
        } catch (InvocationTargetException e) {
            Log.w(TAG, "Unable to invoke method: " + method.getName(), e);
        } catch (IllegalAccessException e) {
            Log.w(TAG, "Unable to invoke method: " + method.getName(), e);
        }
    }

    public final void startForeground2(int id, Notification notification) {
        if (this.startForegroundMethod != null) {
            this.invokeSafely(this.startForegroundMethod, new Object[] { Integer.valueOf(id), notification });
        } else {
            // On the older path the notification is posted by hand, and its id is kept so that
            // stop can cancel it.
            this.invokeSafely(this.setForegroundMethod, new Object[] { Boolean.TRUE });
            this.lastNotificationId = Integer.valueOf(id);
            this.notificationManager.notify(id, notification);
        }
    }

    public final void stopForeground2(boolean removeNotification) {
        if (this.stopForegroundMethod != null) {
            this.invokeSafely(this.stopForegroundMethod, new Object[] { Boolean.valueOf(removeNotification) });
        } else {
            // Only the id from the most recent start is cancelled. A second stop without a new
            // start logs an error.
            if (this.lastNotificationId != null) {
                this.notificationManager.cancel(this.lastNotificationId.intValue());
            } else {
                Log.e(TAG, "Oops, did you call stopForeground() without first calling startForeground() ?");
            }

            // Cleared so that a repeated stop cannot cancel the same id again.
            this.lastNotificationId = null;
            this.invokeSafely(this.setForegroundMethod, new Object[] { Boolean.FALSE });
        }
    }
}
