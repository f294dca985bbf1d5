/*
 * Builds and posts the app's notifications. showNotification picks an icon from preferences and
 * the API level and builds either a custom RemoteViews notification or a standard one. It then
 * sets flags from the priority and showCancel, adds sound, light and vibration defaults chosen in
 * preferences, and hands the result to BackgroundTaskService with an id. Notifications with
 * showCancel always share id 1 and keep their first timestamp through whenByNotificationId; all
 * others get a fresh id from nextId. The icon methods share one pattern: a fixed drawable on API
 * 11 and up, otherwise one chosen by the IconTheme preference.
 */
package app.backup;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.util.HashMap;

public final class NotificationHelper {
    /**
     * Integer style codes passed to showNotification and applyDefaults; STYLES lists them all in
     * numeric order.
     */
    public static final class NotificationStyle {
        public static final int STYLE_BASIC =         1;
        public static final int STYLE_BIG_TEXT =      2;
        public static final int STYLE_BIG_PICTURE =   3;
        public static final int STYLE_INBOX =         4;
        public static final int STYLE_PROGRESS =      5;
        public static final int STYLE_MEDIA =         6;
        public static final int STYLE_CUSTOM =        7;
        public static final int STYLE_SILENT =        8;
        private static final int[] STYLES = { STYLE_BASIC, STYLE_BIG_TEXT, STYLE_BIG_PICTURE, STYLE_INBOX, STYLE_PROGRESS, STYLE_MEDIA, STYLE_CUSTOM, STYLE_SILENT };
        protected NotificationStyle() {
        }

        /**
         * Returns a copy, so callers cannot change the shared array.
         */
        public static int[] getStyles() {
            return STYLES.clone();
        }
    }

    /**
     * Priority codes: showNotification maps PRIORITY_HIGH to FLAG_NO_CLEAR, PRIORITY_LOW to
     * FLAG_AUTO_CANCEL and PRIORITY_DEFAULT to no extra flag.
     */
    public static final class Priority {
        public static final int PRIORITY_LOW =        1;
        public static final int PRIORITY_DEFAULT =    2;
        public static final int PRIORITY_HIGH =       3;
        private static final int[] VALUES = { PRIORITY_LOW, PRIORITY_DEFAULT, PRIORITY_HIGH };
        protected Priority() {
        }
    }

    public static enum Background {
        DEFAULT,
        CLOUD,
        PARCHMENT,
    }

    public static enum IconTheme {
        BLACK,
        WHITE,
        COLORS,
        ANDROID_ICS,
    }

    /**
     * nextId never returns 1 to 3, since its first result is 4, so these stay free for fixed ids
     * such as the 1 used for ongoing notifications.
     */
    private static int nextNotificationId = 3;

    /**
     * Synchronized so concurrent callers get distinct ids. It increments before returning, so the
     * first call returns 4.
     */
    public static synchronized int nextId() {
        nextNotificationId += 1;
        return nextNotificationId;
    }

    /**
     * On API 11 and up the theme preference is ignored. Below that, any theme other than the four
     * constants, null included, reaches the RuntimeException.
     */
    public static int getStatusIcon(final SharedPreferences preferences) {
        final int statusFrameIcon;

        if (AppEntry.isApiAtLeast(11)) {
            statusFrameIcon = R.drawable.statusframe;
        }
        else {
            final IconTheme theme = PrefUtils.getNotifIconTheme(preferences);

            if (theme == IconTheme.BLACK) {
                statusFrameIcon = R.drawable.statusframe_black;
            }
            else if (theme == IconTheme.WHITE) {
                statusFrameIcon = R.drawable.statusframe_white;
            }
            else if (theme == IconTheme.COLORS) {
                statusFrameIcon = R.drawable.statusframe_colors;
            }
            else if (theme == IconTheme.ANDROID_ICS) {
                statusFrameIcon = R.drawable.statusframe_ics;
            }
            else {
                throw new RuntimeException();
            }
        }

        return statusFrameIcon;
    }

    /**
     * Only styles 1 to 6 get the preference-driven defaults; STYLE_CUSTOM, STYLE_SILENT and any
     * unknown code leave notification.defaults unchanged. Bits are ORed in, so defaults already
     * set on the notification stay.
     */
    public static void applyDefaults(final Notification notification, final int style, final SharedPreferences preferences) {
        switch (style) {
            case NotificationStyle.STYLE_BASIC:
            case NotificationStyle.STYLE_BIG_TEXT:
            case NotificationStyle.STYLE_BIG_PICTURE:
            case NotificationStyle.STYLE_INBOX:
            case NotificationStyle.STYLE_PROGRESS:
            case NotificationStyle.STYLE_MEDIA:
                if (PrefUtils.getNotifBatchLights(preferences))
                    notification.defaults |= Notification.DEFAULT_LIGHTS;

                if (PrefUtils.getNotifBatchSound(preferences))
                    notification.defaults |= Notification.DEFAULT_SOUND;

                if (PrefUtils.getNotifBatchVibrate(preferences))
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                break;

            default:
                break;
        }
    }

    public static void showNotification(final Context context, final Class activityClass, final String tickerText, final String title, final String content, final int priority, final boolean showCancel, final int taskType, final int style) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final int iconResource = getStatusIcon(preferences);

        final Intent intent = new Intent(context, activityClass);
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        Notification notification;

        // Create a notification object.
        if (style == NotificationStyle.STYLE_CUSTOM) {
            final long startTime = System.currentTimeMillis();

            // The custom style picks a factory by API level, then replaces the content view with
            // the app's own layout.
            if (AppEntry.isApiAtLeast(26))
                notification = NotificationHelper2.createNotif(iconResource, tickerText, startTime, showCancel);
            else if (AppEntry.isApiAtLeast(11))
                notification = ActionBarCompat.createNotif(iconResource, tickerText, startTime);
            else
                notification = LegacyNotificationFactory.createNotif(iconResource, tickerText, startTime);

            final RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification);

            contentView.setImageViewResource(R.id.icon, iconResource);
            contentView.setTextViewText(R.id.title, title);
            contentView.setTextViewText(R.id.progress_text, content);

            // Below API 9, the custom layout's title and text get colors and sizes copied from a
            // detected system notification style.
            if (AppContext.sdkVersion < 9) {
                NotificationStyleDetector.applyTextColors(contentView, R.id.title, R.id.progress_text, context);
            }

            notification.contentView = contentView;
            notification.contentIntent = contentIntent;
        }
        else {
            notification = SystemProperties.buildNotification(iconResource, tickerText, System.currentTimeMillis(), context.getApplicationContext(), title, content, contentIntent, showCancel);
        }

        // Set priority flags.
        if (priority == Priority.PRIORITY_HIGH) {
            // FLAG_NO_CLEAR keeps a high priority notification through clear-all; FLAG_AUTO_CANCEL
            // removes a low priority one when it is tapped.
            notification.flags |= Notification.FLAG_NO_CLEAR;
        }
        else if (priority == Priority.PRIORITY_LOW) {
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        }

        if (showCancel) {
            // showCancel marks the notification as ongoing regardless of priority.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
        }

        applyDefaults(notification, style, preferences);

        // Every showCancel notification reuses id 1 and so replaces the previous one; other
        // notifications each get a new id and stack.
        final int notificationId = showCancel ? 1 : nextId();

        // Keep the original timestamp of an ongoing notification.
        if (showCancel) {
            // Only id 1 is ever stored and the map is never cleared, so the first ongoing
            // notification's time is reused by every later one.
            final Long mapResult = (Long)whenByNotificationId.get(notificationId);

            if (mapResult != null) {
                notification.when = mapResult;
            }
            else {
                whenByNotificationId.put(notificationId, notification.when);
            }
        }

        // Post the notification.
        BackgroundTaskService.updateNotification(taskType, notification, notificationId, context);
    }

    /**
     * Uses the same theme selection as getStatusIcon, but with notification_icon drawables. A null
     * theme makes the enum switch throw NullPointerException rather than reach default.
     */
    public static int getStyledIcon(final SharedPreferences preferences) {
        final int styledIcon;

        if (AppEntry.isApiAtLeast(11)) {
            styledIcon = R.drawable.notification_icon2;
        }
        else {
            final IconTheme theme = PrefUtils.getNotifIconTheme(preferences);

            switch (theme) {
                case BLACK:
                    styledIcon = R.drawable.notification_icon_black;
                    break;
                case WHITE:
                    styledIcon = R.drawable.notification_icon_white;
                    break;
                case COLORS:
                    styledIcon = R.drawable.notification_icon_colors;
                    break;
                case ANDROID_ICS:
                    styledIcon = R.drawable.notification_icon_ics;
                    break;
                default:
                    throw new RuntimeException();
            }
        }

        return styledIcon;
    }

    /**
     * Below API 11 this returns the same statusframe drawables as getStatusIcon; only the API 11
     * and up drawable differs.
     */
    public static int getWidgetIcon(final SharedPreferences preferences) {
        final int styledIcon;

        if (AppEntry.isApiAtLeast(11)) {
            styledIcon = R.drawable.action_bar;
        }
        else {
            final IconTheme theme = PrefUtils.getNotifIconTheme(preferences);

            if (theme == IconTheme.BLACK) {
                styledIcon = R.drawable.statusframe_black;
            }
            else if (theme == IconTheme.WHITE) {
                styledIcon = R.drawable.statusframe_white;
            }
            else if (theme == IconTheme.COLORS) {
                styledIcon = R.drawable.statusframe_colors;
            }
            else if (theme == IconTheme.ANDROID_ICS) {
                styledIcon = R.drawable.statusframe_ics;
            }
            else {
                throw new RuntimeException();
            }
        }

        return styledIcon;
    }

    /**
     * Maps a notification id (Integer) to the Long when-time of its first posting; it uses raw
     * types, so values are cast on read.
     */
    private static final HashMap whenByNotificationId = new HashMap();
}
