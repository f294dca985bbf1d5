package app.backup;

import android.app.Application;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class DateTimeFormatter {
    private static DateFormat dateFormat;
    private static DateFormat timeFormat;
    private ApiClient client;

    public DateTimeFormatter() {}

    public DateTimeFormatter(ApiClient client) {
        this.client = client;
    }

    /**
     * init must run first, or the static formats are still null.
     */
    public static String formatDateTime(long time) {
        return dateFormat.format(Long.valueOf(time)) + " " + timeFormat.format(Long.valueOf(time));
    }

    public static void init(Application app) {
        try {
            // The device's locale format is used. If it throws, a fixed pattern is used instead.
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

    public final CurrentAccount getCurrentAccount() throws ApiException3 {
        try {
            return this.client.request(this.client.config.apiHost, "2/users/get_current_account", null, false, BooleanCodec.NullCodec.codec, CurrentAccount.AccountField.deserializer, BooleanCodec.NullCodec.codec);
        } catch (ServiceException e) {
            ServiceException e2 = e;
            // Service errors are rethrown as ApiException2, keeping the status and details and
            // prefixing the message with the endpoint name.
            throw new ApiException2(e2.status, e2.details, "Unexpected error response for \"get_current_account\":" + e2.message);
        }
    }
}
