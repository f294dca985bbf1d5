package app.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.util.Arrays;

/**
 * Notices a changed Android ID (e.g. after a new ROM) and lists the device records found in the
 * backups of the settings provider (SettingsBackupTask), from which the old one can be picked.
 * Notices too a device other than the one the app's data was recorded with (ClearDataDialog).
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
        verifyDevice(activity);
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

    /**
     * Records this device with the account of the settings (customer name and e-mail) on the first
     * start; on a device other than the recorded one, shows the notice of ClearDataDialog.
     */
    static void verifyDevice(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String deviceId = SystemProperties.getSerialNumber();
        SQLiteDatabase db = new DatabaseOpener(activity).getWritableDatabase();
        Cursor c = db.query("device", new String[] { "deviceId", "accountName", "email" }, null, null, null, null, null);
        if (!c.moveToFirst()) {
            saveDeviceInfo(deviceId, AppContext.androidId, PrefUtils.getCustomerName(prefs), db, activity);
        } else if (!String.valueOf(deviceId).equals(c.getString(0))) {
            new ClearDataDialog(new SettingsFragment(activity, c.getString(1), c.getString(2), deviceId, AppContext.androidId), activity).show();
        }
        c.close();
        db.close();
    }

    /** Records the device and the account, with the e-mail of the settings, as those of the app's data. */
    static void saveDeviceInfo(String deviceId, String androidId, String accountName, SQLiteDatabase db, Context context) {
        ContentValues values = new ContentValues();
        values.put("deviceId", deviceId);
        values.put("androidId", androidId);
        values.put("accountName", accountName);
        values.put("email", PrefUtils.getCustomerEmail(PreferenceManager.getDefaultSharedPreferences(context)));
        db.delete("device", null, null);
        db.insert("device", null, values);
    }

    /** Marks the recorded data as available on this device: the record gets this device and keeps its account and this e-mail. */
    static void access$400(String email, Context context) {
        SQLiteDatabase db = new DatabaseOpener(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("deviceId", SystemProperties.getSerialNumber());
        values.put("androidId", AppContext.androidId);
        values.put("email", email);
        db.update("device", values, null, null);
        db.close();
    }
}
