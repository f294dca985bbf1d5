/*
 * Handles a tap that creates a channel: it writes a new row to the "channels" table with a fixed
 * type, day value and time of day, then opens a ChannelDialog for that row's id. The dialog gets
 * the same type and day value, a default power condition and finish action, and the refresh
 * callback. Cancelling the dialog goes to DialogCancelHandler.
 */
package app.backup;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

final class ChannelCreateClickListener implements View.OnClickListener {
    private LastEventTabFactory host;

    private Runnable callback;

    ChannelCreateClickListener(LastEventTabFactory host, Runnable callback) {
        this.host = host;

        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        ActivityNavigator.Action action = ActivityNavigator.Action.ACTION_REFRESH_UPDATED_WITH_TERMINATE_RUNNING;

        ContentValues cv = new ContentValues();
        cv.put("type", action.toString());
        cv.put("daysOfWeek", 64);
        // The time of day is stored as 120 * 60 = 7200.
        cv.put("timeOfDay", 120 * 60);

        ScheduleDbHelper scheduleDbHelper = new ScheduleDbHelper(host.activity);
        SQLiteDatabase db = scheduleDbHelper.getWritableDatabase();
        // The row is inserted before the dialog is built so the dialog can be given its id;
        // SQLiteDatabase.insert returns -1 when the insert fails, and that value would reach the
        // dialog as is.
        long id = db.insert("channels", null, cv);
        db.close();

        ChannelDialog dialog = new ChannelDialog(true, id, action.toString(), null, null, SyncConditions.PowerCondition.AC_OR_USB_OR_BATTERY, ScheduleDbHelper.OnFinishedAction.DO_NOTHING, 2, 0, 64, callback, host.activity);
        // The cancel handler receives this listener and the dialog that was just built.
        dialog.setOnCancelListener(new DialogCancelHandler(this, dialog));
        dialog.show();
    }
}
