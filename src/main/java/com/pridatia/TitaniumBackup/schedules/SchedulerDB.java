/*
 * SQLite helper for the schedules database: a channels table of scheduled batch actions, an events
 * table of their run timestamps, a view joining each channel to its latest event, and a trigger
 * that deletes a channel's events along with it. A new database is built at version 1 with two
 * default schedules and then passed through the same onUpgrade steps as an existing one, so both
 * end at LATEST_DB_VERSION. Days are stored as the bit flags declared at the end.
 */
package com.pridatia.TitaniumBackup.schedules;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.pridatia.TitaniumBackup.BatchActivity;
import com.pridatia.TitaniumBackup.tools.SQLite;

public final class SchedulerDB extends SQLiteOpenHelper {
	private static final String DB_NAME = "schedules";
	private static final int INITIAL_DB_VERSION = 1,
			LATEST_DB_VERSION = 3;

	public SchedulerDB(Context context) {
		super(context, DB_NAME, null, LATEST_DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "type VARCHAR(128) NOT NULL, "
				+ "daysOfWeek INTEGER NOT NULL, "
				+ "timeOfDay INTEGER NOT NULL, "
				+ "enabled BOOLEAN NOT NULL DEFAULT 'FALSE')");
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "id_channel INTEGER NOT NULL, "
				+ "timestamp DATETIME NOT NULL)");

		// LEFT JOIN keeps channels that never ran; their timestamp column is NULL.
		db.execSQL("CREATE VIEW v_channels_lastEvent AS "
				+ "SELECT channels._id _id, type, daysOfWeek, timeOfDay, enabled, MAX(events.timestamp) timestamp "
				+ "FROM channels LEFT JOIN events ON channels._id = events.id_channel "
				+ "GROUP BY channels._id");

		db.execSQL("CREATE TRIGGER fkd_events_id_channel "
				+ "BEFORE DELETE ON channels FOR EACH ROW BEGIN "
				+ "DELETE FROM events WHERE id_channel = OLD._id; END");

		ContentValues contentValues = new ContentValues();
		contentValues.put("type",
				BatchActivity.BatchAction.ACTION_REFRESH_UPDATED_WITH_TERMINATE_RUNNING
						.toString());
		// Tuesday and Friday: daysOfWeek 2+16=18, with timeOfDay 7200 seconds after midnight.
		contentValues.put("daysOfWeek", FRIDAY + TUESDAY);
		contentValues.put("timeOfDay", 2 * 3600); // 2am
		db.insert("channels", null, contentValues);

		// The same ContentValues is reused, and each put replaces the earlier key, so the second
		// row differs only in the three values set here.
		contentValues
				.put("type",
						BatchActivity.BatchAction.ACTION_BACKUP_NEW_USER_AND_REFRESH_UPDATED_WITH_TERMINATE_RUNNING
								.toString());
		contentValues.put("daysOfWeek", SUNDAY);
		contentValues.put("timeOfDay", 3 * 3600); // 3am
		db.insert("channels", null, contentValues);

		// Running the migrations here adds filterByLabelId and onFinished, so fresh and upgraded
		// databases share one schema.
		onUpgrade(db, INITIAL_DB_VERSION, LATEST_DB_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int srcVersion, int dstVersion) {
		if (SQLite.preventDowngrade(db, srcVersion, dstVersion))
			return;

		// Each step raises srcVersion by one, so a single call moves 1 to 2 to 3 in order. The
		// view is rebuilt because it lists its columns explicitly.
		if (srcVersion == INITIAL_DB_VERSION && dstVersion > srcVersion) {
			// Any SQLiteException in this step is caught and ignored, and srcVersion still
			// advances.
			try {
				db.execSQL("ALTER TABLE channels ADD COLUMN filterByLabelId INTEGER DEFAULT NULL");
				db.execSQL("DROP VIEW v_channels_lastEvent");
				db.execSQL("CREATE VIEW v_channels_lastEvent AS "
						+ "SELECT channels._id _id, type, filterByLabelId, daysOfWeek, timeOfDay, enabled, MAX(events.timestamp) timestamp "
						+ "FROM channels LEFT JOIN events ON channels._id = events.id_channel "
						+ "GROUP BY channels._id");
			} catch (SQLiteException e) {
			}
			srcVersion++;
		}
		if (srcVersion == 2 && dstVersion > srcVersion) {
			// Existing rows get DO_NOTHING by default, the same name form the editor stores on
			// save.
			db.execSQL("ALTER TABLE channels ADD COLUMN onFinished STRING NOT NULL DEFAULT \""+SchedulerDB.OnFinished_Action.DO_NOTHING.name()+"\"");
			db.execSQL("DROP VIEW v_channels_lastEvent");
			db.execSQL("CREATE VIEW v_channels_lastEvent AS "
					+ "SELECT channels._id _id, type, onFinished, filterByLabelId, daysOfWeek, timeOfDay, enabled, MAX(events.timestamp) timestamp "
					+ "FROM channels LEFT JOIN events ON channels._id = events.id_channel "
					+ "GROUP BY channels._id");
			srcVersion++;
		}

	}

	/**
	 * Stored by name in the onFinished column; the editor maps spinner positions through ordinal,
	 * so constant order matters.
	 */
	public static enum OnFinished_Action {
		DO_NOTHING, REBOOT
	}
	/**
	 * One bit per day, Monday lowest, so any set of days fits in seven bits and sums of distinct
	 * flags equal their OR.
	 */
	public static final int MONDAY = 1, TUESDAY = 2, WEDNESDAY = 4,
			THURSDAY = 8, FRIDAY = 16, SATURDAY = 32, SUNDAY = 64;
}
