package app.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.util.Arrays;

/**
 * Notices a changed Android ID (e.g. after a new ROM) and lists the device records found in the
 * backups of the settings provider (SettingsBackupTask), from which the old one can be picked.
 */
public final class DeviceIdHelper implements DialogInterface.OnClickListener {
    static final String TAG = DeviceIdHelper.class.getName();
    private final Handler handler;
    private final Activity activity;

    private DeviceIdHelper(Handler handler, Activity activity) {
        this.handler = handler;
        this.activity = activity;
    }

    /** A device named in a settings backup: details are model, serial number and Android ID. */
    static final class DeviceRecord {
        final long timestamp;
        final String[] details;

        DeviceRecord(long timestamp, String model, String serialNo, String androidId) {
            this.timestamp = timestamp;
            this.details = new String[] { model, serialNo, androidId };
        }

        // Backups of the same device are one record, whatever their time.
        @Override
        public final boolean equals(Object o) {
            return o instanceof DeviceRecord && Arrays.equals(details, ((DeviceRecord) o).details);
        }

        @Override
        public final int hashCode() {
            return Arrays.hashCode(details);
        }
    }

    /** Remembers the Android ID, and offers the settings backups when it differs from the last one seen. */
    static void verifyAndroidId(Handler handler, Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String last = prefs.getString("lastAndroidId", null);
        String current = AppContext.androidId;
        if (current == null || current.equals(last)) return;
        prefs.edit().putString("lastAndroidId", current).commit();
        if (last == null) return;
        new AlertDialog.Builder(activity).setTitle(R.string.backups_of_settings_dialog_title)
            .setMessage(activity.getString(R.string.android_id_changed, last, current))
            .setPositiveButton(R.string.yes, new DeviceIdHelper(handler, activity))
            .setNegativeButton(R.string.no, null).show();
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ProgressController controller = new ProgressController(handler, activity);
        BackgroundTaskService.start(new SettingsBackupTask(activity), controller, controller.handler, controller.context, controller.cancelable);
    }
}
