/*
 * Serves schedule RPC calls for ScheduleService: one call recomputes the next wakeup and then
 * reports the stored next time, and the other reads that time from the alarms table.
 */
package app.backup;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

final class AlarmScheduleRpc extends ScheduleRpc.Stub {
    private ScheduleService service;

    AlarmScheduleRpc(ScheduleService serviceinfo)
    {
        super();
        service = serviceinfo;
    }

    @Override
    public final long reloadSchedules2() {
        Log.i(ScheduleService.logTag, "[RPC call] - reloadSchedules()");
        // Rescheduling runs first, and the returned value is read from the database only
        // afterwards.
        ScheduleService.scheduleNextWakeup(null, service);
        return getNextScheduleTime2();
    }

    @Override
    public final long getNextScheduleTime2() {
        Log.i(ScheduleService.logTag, "[RPC call] - getNextScheduleTime()");

        ScheduleDbHelper scheduleDbHelper = new ScheduleDbHelper(service);
        SQLiteDatabase db = scheduleDbHelper.getReadableDatabase();

        Cursor cursor =
            db.query("alarms",
                null,
                null,
                null,
                null,
                null,
                null);

        // The query requests no ordering, so this is the timestamp of whichever row comes first;
        // an empty table yields -1.
        Long nextScheduledTime = null;
        if (cursor.moveToNext()) {
            int columnIndex = cursor.getColumnIndexOrThrow("timestamp");
            nextScheduledTime = Long.valueOf(cursor.getLong(columnIndex));
        } else {
            nextScheduledTime = Long.valueOf(-1L);
        }

        // Both the cursor and the database are closed on each call, and a new helper is opened for
        // every request.
        cursor.close();
        db.close();

        return nextScheduledTime;
    }
}
