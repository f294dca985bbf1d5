package app.backup;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.view.MenuItem;

/**
 * Platform calls that exist from Android 3.0 (API 11) on.
 */
public final class ActionBarCompat extends BaseMaintenance {
    public static void MenuItem_setShowAsAction_always(MenuItem item) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    public static void ProgressDialog_setProgressNumberFormat(ProgressDialog dialog, String format) {
        dialog.setProgressNumberFormat(format);
    }

    public static void invalidateOptionsMenu(Activity activity) {
        activity.invalidateOptionsMenu();
    }

    public static void setDisplayHomeAsUpEnabled(boolean enabled, Activity activity) {
        if (activity.getActionBar() != null) activity.getActionBar().setDisplayHomeAsUpEnabled(enabled);
    }

    public static int get_android_R_id_home() {
        return android.R.id.home;
    }

    public static int get_android_R_style_Theme_Holo() {
        return android.R.style.Theme_Holo;
    }

    public static boolean Environment_isExternalStorageEmulated() {
        return Environment.isExternalStorageEmulated();
    }

    public static Notification createNotif(int icon, String tickerText, long when) {
        return new Notification.Builder(AppContext.appContext).setSmallIcon(icon).setTicker(tickerText).setWhen(when).getNotification();
    }

    public static Notification createNotif(int icon, String tickerText, long when, Context context, String title, String text, PendingIntent intent) {
        return new Notification.Builder(context).setSmallIcon(icon).setTicker(tickerText).setWhen(when)
            .setContentTitle(title).setContentText(text).setContentIntent(intent).getNotification();
    }
}
