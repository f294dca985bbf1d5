package app.backup;

import android.app.Activity;
import android.app.Dialog;

/**
 * Platform calls that exist from Android 4.0 (API 14) on.
 */
public final class ActionBarCompatIcs extends BaseMaintenance {
    public static int get_android_R_style_Theme_DeviceDefault() {
        return android.R.style.Theme_DeviceDefault;
    }

    public static void setHomeButtonEnabled(Activity activity) {
        if (activity.getActionBar() != null) activity.getActionBar().setHomeButtonEnabled(true);
    }

    public static void setHomeButtonEnabled(Dialog dialog) {
        if (dialog.getActionBar() != null) dialog.getActionBar().setHomeButtonEnabled(true);
    }
}
