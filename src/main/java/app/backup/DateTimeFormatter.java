/*
 * Formats timestamps with the device's locale date and time formats. Both are held in static
 * fields that init must fill before either format method is called.
 */
package app.backup;

import android.app.Application;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class DateTimeFormatter {
    private static DateFormat dateFormat;
    private static DateFormat timeFormat;
    public static String formatDateTime(long time) {
        // The result is the date text, one space, then the time text.
        return dateFormat.format(Long.valueOf(time)) + " " + timeFormat.format(Long.valueOf(time));
    }

    public static void init(Application app) {
        try {
            dateFormat = android.text.format.DateFormat.getDateFormat(app);
        } catch (Throwable th) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        }
        try {
            timeFormat = android.text.format.DateFormat.getTimeFormat(app);
        } catch (Throwable th2) {
            timeFormat = new SimpleDateFormat("HH:mm");
        }
    }

    public static String formatTime(long time) {
        return timeFormat.format(Long.valueOf(time));
    }
}
