package app.backup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows toasts from any thread, in the style chosen in the settings.
 */
public final class ToastHelper {
    public static Context appContext;
    public static LayoutInflater inflater;
    private static NotificationHelper.Background style = NotificationHelper.Background.DEFAULT;

    public static void applyStyle(NotificationHelper.Background background) {
        style = background;
    }

    public static void showToast(final String text, final int duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(appContext, text, duration);
                if (style != NotificationHelper.Background.DEFAULT) {
                    // Styled toasts: dark text on a light cloud-blue or parchment background.
                    TextView view = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, null);
                    view.setText(text);
                    view.setTextColor(0xFF202020);
                    view.setGravity(Gravity.CENTER);
                    view.setBackgroundColor(style == NotificationHelper.Background.CLOUD ? 0xFFD8E8F8 : 0xFFF0E0B8);
                    toast.setView(view);
                }
                toast.show();
            }
        });
    }
}
