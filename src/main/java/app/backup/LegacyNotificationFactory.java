package app.backup;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Notifications before Android 3.0, built with the old constructor.
 */
public final class LegacyNotificationFactory extends BaseMaintenance {
    public static Notification createNotif(int icon, String tickerText, long when) {
        return new Notification(icon, tickerText, when);
    }

    public static Notification createNotif(int icon, String tickerText, long when, Context context, String title, String text, PendingIntent intent) {
        Notification n = new Notification(icon, tickerText, when);
        n.contentIntent = intent;
        n.setLatestEventInfo(context, title, text, intent);
        return n;
    }
}
