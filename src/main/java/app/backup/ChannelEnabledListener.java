/*
 * Saves a channel row's enabled checkbox to the channels table, then runs the adapter's refresher.
 * When LicenseChecker.isInitialized() returns false, turning a channel on is refused if any
 * enabled row already exists. In that case the box is reverted, the phone vibrates briefly and a
 * toast is shown. Each write opens a new ScheduleDbHelper database and closes it before the
 * refresher runs.
 */
package app.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Vibrator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

final class ChannelEnabledListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * This is the box this listener is attached to, kept so the listener can uncheck it.
     */
    private CheckBox checkBox;
    private SyncItemAdapter adapter;
    private long channelId;

    ChannelEnabledListener(SyncItemAdapter argAdapter,
            CheckBox argCheckBox,
            long argChannelId) {
        adapter = argAdapter;
        checkBox = argCheckBox;
        channelId = argChannelId;
    }

    @Override public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!LicenseChecker.isInitialized()) {
            if (isChecked) {
                boolean hasOtherActiveChannels = false;
                // check if this is the first channel, if not disallow enabling this channel
                ScheduleDbHelper helper = new ScheduleDbHelper(adapter.getContext());
                SQLiteDatabase db = helper.getWritableDatabase();
                // Counts rows already marked enabled. This channel's row still holds its old value
                // here, so when the box goes from off to on, only other channels are counted.
                Cursor channelCursor = db.query("channels", new String[] {"COUNT(*)"},
                        "enabled = 1",
                        null,
                        null, null, null);
                // A COUNT(*) query always returns exactly one row, so moveToNext lands on it and
                // getInt gives 0 when nothing is enabled.
                channelCursor.moveToNext();
                int numChannels = channelCursor.getInt(0);
                hasOtherActiveChannels = numChannels > 0;
                channelCursor.close();
                db.close();
                if (hasOtherActiveChannels) {
                    // Unchecking re-enters onCheckedChanged with isChecked false. That call skips
                    // this block, writes enabled = 0 for this row and runs the refresher. The
                    // return below then stops this outer call from writing true.
                    checkBox.setChecked(false);
                    Vibrator vibrator = (Vibrator)adapter.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(50);
                    ToastHelper.showToast(ToastHelper.appContext.getString(R.string.licensed_version_only), Toast.LENGTH_SHORT);
                    return;
                }
            }
        }
        ContentValues values = new ContentValues();
        // The boolean is stored as 1 or 0, which matches the enabled = 1 tests used by the count
        // queries.
        values.put("enabled", isChecked);
        ScheduleDbHelper helper = new ScheduleDbHelper(adapter.getContext());
        SQLiteDatabase db = helper.getWritableDatabase();
        db.update("channels", values, "_id = " + channelId, null);
        db.close();
        // Runs only after the database is closed, so whatever it reloads reads the value just
        // written.
        adapter.refresher.run();
    }
}
