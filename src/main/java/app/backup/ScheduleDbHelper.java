/*
 * Opens the schedules SQLite database at version 7: channels holds the schedule slots, events logs
 * each run, alarms keeps the pending alarm time, and the v_channels_lastEvent view joins each
 * channel with its latest event. A fresh install builds the version 1 schema, seeds two channels
 * and then replays every upgrade step, so new and upgraded databases end with the same schema.
 */
package app.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public final class ScheduleDbHelper extends SQLiteOpenHelper
{
  public enum OnFinishedAction
  {
    DO_NOTHING, SYNC_TO_DROPBOX, SYNC_TO_BOX, SYNC_TO_GDRIVE, REBOOT
  };

  public ScheduleDbHelper(Context context)
  {
    // Raising this version makes SQLiteOpenHelper call onUpgrade on existing databases, and the
    // onUpgrade(db, 1, 7) call in onCreate must move with it.
    super(context, "schedules", null, 7);
  }

  @Override
  public final void onCreate(SQLiteDatabase db)
  {
    // The seeded rows take the enabled default, while scheduleNextWakeup reads only rows with
    // enabled = 1.
    db.execSQL("CREATE TABLE channels (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "type VARCHAR(128) NOT NULL, " + "daysOfWeek INTEGER NOT NULL, " + "timeOfDay INTEGER NOT NULL, "
        + "enabled BOOLEAN NOT NULL DEFAULT 'FALSE')");
    db.execSQL("CREATE TABLE events (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "id_channel INTEGER NOT NULL, " + "timestamp DATETIME NOT NULL)");
    // The LEFT JOIN keeps channels that have no events, giving them a NULL timestamp.
    db.execSQL("CREATE VIEW v_channels_lastEvent AS SELECT channels._id _id, type, daysOfWeek, timeOfDay, enabled, MAX(events.timestamp) timestamp FROM channels LEFT JOIN events "
        + "ON channels._id = events.id_channel GROUP BY channels._id");
    // Deleting a channel deletes its events first, so no event is left pointing at a missing
    // channel.
    db.execSQL("CREATE TRIGGER fkd_events_id_channel BEFORE DELETE ON channels FOR EACH ROW BEGIN DELETE FROM events WHERE id_channel = OLD._id; END");
    ContentValues data = new ContentValues();
    data.put("type", ActivityNavigator.Action.ACTION_REFRESH_MODIFIED_DATA.toString());
    // Day bits 1 and 4 (2 + 16 = 18), which the scheduler maps to Monday and Thursday, at 02:00
    // (7200 s).
    data.put("daysOfWeek", 2 + 16);
    data.put("timeOfDay", 2 * 3600);
    db.insert("channels", null, data);
    // The same ContentValues is reused, and every column is overwritten. The second row runs on
    // bit 6 (Saturday) at 03:00.
    data.put("type", ActivityNavigator.Action.ACTION_BACKUP_NEW_USER_AND_SYSTEM_AND_REFRESH_UPDATED.toString());
    data.put("daysOfWeek", 64);
    data.put("timeOfDay", 3 * 3600);
    db.insert("channels", null, data);
    onUpgrade(db, 1, 7);
  }

  @Override
  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    // When checkDowngrade returns true, no step runs.
    if (DatabaseMigrator.checkDowngrade(db, oldVersion, newVersion)) return;
    // Steps are chained: each raises oldVersion, so a version 3 database runs steps 3, 4, 5 and 6
    // in one call and stops at newVersion.
    if (oldVersion == 1 && newVersion > oldVersion)
    {
      // Any SQLiteException from this step's three statements is ignored, and the version still
      // advances to 2.
      try
      {
        db.execSQL("ALTER TABLE channels ADD COLUMN filterByLabelId INTEGER DEFAULT NULL");
        db.execSQL("DROP VIEW v_channels_lastEvent");
        // The view names its columns, so it is dropped and recreated to expose each added column.
        db.execSQL("CREATE VIEW v_channels_lastEvent AS SELECT channels._id _id, type, filterByLabelId, daysOfWeek, timeOfDay, enabled, MAX(events.timestamp) timestamp FROM channels LEFT JOIN events "
            + "ON channels._id = events.id_channel GROUP BY channels._id");
      }
      catch (SQLiteException e)
      {
      }
      oldVersion++;
    }
    if (oldVersion == 2 && newVersion > oldVersion)
    {
      db.execSQL("ALTER TABLE channels ADD COLUMN onFinished STRING NOT NULL DEFAULT \"" + OnFinishedAction.DO_NOTHING.name() + "\"");
      db.execSQL("DROP VIEW v_channels_lastEvent");
      db.execSQL("CREATE VIEW v_channels_lastEvent AS SELECT channels._id _id, type, onFinished, filterByLabelId, daysOfWeek, timeOfDay, enabled, MAX(events.timestamp) timestamp FROM channels LEFT JOIN events "
          + "ON channels._id = events.id_channel GROUP BY channels._id");
      oldVersion++;
    }
    if (oldVersion == 3 && newVersion > oldVersion)
    {
      // Alarm timestamps are in milliseconds, as scheduleNextWakeup stores them, while events uses
      // seconds.
      db.execSQL("CREATE TABLE alarms (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "timestamp INTEGER NOT NULL)");
      oldVersion++;
    }
    if (oldVersion == 4 && newVersion > oldVersion)
    {
      db.execSQL("ALTER TABLE channels ADD COLUMN filterByFilterId INTEGER DEFAULT NULL");
      db.execSQL("DROP VIEW v_channels_lastEvent");
      db.execSQL("CREATE VIEW v_channels_lastEvent AS SELECT channels._id _id, type, onFinished, filterByLabelId, filterByFilterId, daysOfWeek, timeOfDay, enabled, MAX(events.timestamp) timestamp"
          + " FROM channels LEFT JOIN events ON channels._id = events.id_channel GROUP BY channels._id");
      oldVersion++;
    }
    if (oldVersion == 5 && newVersion > oldVersion)
    {
      // Existing rows get AC_OR_USB_OR_BATTERY, which runScheduledAction treats as always allowed.
      db.execSQL("ALTER TABLE channels ADD COLUMN runOnPowerTypes STRING NOT NULL DEFAULT \"" + SyncConditions.PowerCondition.AC_OR_USB_OR_BATTERY.name() + "\"");
      db.execSQL("DROP VIEW v_channels_lastEvent");
      db.execSQL("CREATE VIEW v_channels_lastEvent AS SELECT channels._id _id, type, runOnPowerTypes, onFinished, filterByLabelId, filterByFilterId, daysOfWeek, timeOfDay, enabled, "
          + "MAX(events.timestamp) timestamp FROM channels LEFT JOIN events ON channels._id = events.id_channel GROUP BY channels._id");
      oldVersion++;
    }
    if (oldVersion == 6 && newVersion > oldVersion)
    {
      // SYNC_TO_TICLOUD is not an OnFinishedAction constant, and the valueOf in scheduleNextWakeup
      // would throw on it, so such rows become DO_NOTHING.
      db.execSQL("UPDATE channels SET onFinished = '" + OnFinishedAction.DO_NOTHING.name() + "' WHERE onFinished = 'SYNC_TO_TICLOUD'");
      oldVersion++;
    }
  }
}
