/*
 * Static helpers that pick an implementation by platform level, or look up members by reflection
 * so the code still runs where those members are absent. buildNotification chooses a notification
 * factory by API level. The reflective helpers return a fallback when the member is missing and
 * wrap access or invocation errors in RuntimeException.
 */
package app.backup;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.view.View;
import android.widget.TabHost;

import java.lang.reflect.InvocationTargetException;

public final class SystemProperties {
    public ToastHelper host;

    public SystemProperties() {
    }

    public SystemProperties(ToastHelper toastHelper) {
        host = toastHelper;
    }

    /**
     * API 26 and up uses NotificationHelper2, the only factory that gets autoCancel. API 11 to 25
     * uses ActionBarCompat, and anything lower uses LegacyNotificationFactory. For example, API 21
     * takes the ActionBarCompat branch.
     */
    public static Notification buildNotification(int id, String tickerText, long whenMillis, Context context, String title, String text, PendingIntent pendingIntent, boolean autoCancel) {
        if (AppEntry.isApiAtLeast(26)) {
            return NotificationHelper2.createNotif(id, tickerText, whenMillis, context, title, text, pendingIntent, autoCancel);
        }
        if (AppEntry.isApiAtLeast(11)) {
            return ActionBarCompat.createNotif(id, tickerText, whenMillis, context, title, text, pendingIntent);
        }
        return LegacyNotificationFactory.createNotif(id, tickerText, whenMillis, context, title, text, pendingIntent);
    }

    // Uses the View indicator where available, else falls back to the text indicator.
    public static TabHost.TabSpec setTabIndicator(TabHost.TabSpec tabSpec, View view, CharSequence charSequence) {
        try {
            // getMethod finds only a public method that takes exactly one View. An exception
            // thrown inside setIndicator arrives as InvocationTargetException and is rethrown
            // unchecked.
            return (TabHost.TabSpec) TabHost.TabSpec.class.getMethod("setIndicator", View.class).invoke(tabSpec, view);
        } catch (NoSuchMethodException e) {
            return tabSpec.setIndicator(charSequence);
        } catch (IllegalAccessException e2) {
            throw new RuntimeException(e2);
        } catch (InvocationTargetException e3) {
            throw new RuntimeException(e3);
        }
    }

    // Returns null where Build.SERIAL does not exist.
    public static String getSerialNumber() {
        try {
            // get(null) works because SERIAL is a static field.
            return (String) Build.class.getDeclaredField("SERIAL").get(null);
        } catch (NoSuchFieldException e) {
            return null;
        } catch (IllegalAccessException e2) {
            throw new RuntimeException(e2);
        }
    }

    // Returns true where PowerManager.isScreenOn() does not exist.
    public static boolean isScreenOn(PowerManager powerManager, boolean z) {
        try {
            // getDeclaredMethod sees only methods declared on PowerManager itself. An exception
            // thrown by isScreenOn arrives as InvocationTargetException and is rethrown unchecked.
            return ((Boolean) PowerManager.class.getDeclaredMethod("isScreenOn").invoke(powerManager)).booleanValue();
        } catch (NoSuchMethodException e) {
            return true;
        } catch (IllegalAccessException e2) {
            throw new RuntimeException(e2);
        } catch (InvocationTargetException e3) {
            throw new RuntimeException(e3);
        }
    }

    // Returns null where Build.VERSION.CODENAME does not exist.
    public static String getCodeName() {
        try {
            // CODENAME is static, so get(null) works. An access failure is rethrown unchecked.
            return (String) Build.VERSION.class.getDeclaredField("CODENAME").get(null);
        } catch (NoSuchFieldException e) {
            return null;
        } catch (IllegalAccessException e2) {
            throw new RuntimeException(e2);
        }
    }
}
