/*
 * SQLite helper for a database named "custom" holding labels and the package names attached to
 * each label. onCreate builds the schema and then runs onUpgrade, which only guards against
 * downgrades, since both version constants are 1.
 */
package com.pridatia.TitaniumBackup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pridatia.TitaniumBackup.tools.SQLite;

public final class CustomDB extends SQLiteOpenHelper {
	private static final String DB_NAME = "custom";
	private static final int INITIAL_DB_VERSION = 1;
	private static final int LATEST_DB_VERSION = 1;
	
	public CustomDB(Context context) {
		super(context, DB_NAME, null, INITIAL_DB_VERSION);
	}
	@Override public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE labels (_id INTEGER PRIMARY KEY AUTOINCREMENT, labelName VARCHAR NOT NULL, labelColor INTEGER NOT NULL)");
		db.execSQL("CREATE TABLE packages (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_label INTEGER NOT NULL, packageName VARCHAR NOT NULL)");
		// Emulates a cascading delete: deleting a label first removes its packages rows, because
		// the tables declare no foreign key.
		db.execSQL("CREATE TRIGGER fkd_packages_id_label BEFORE DELETE ON labels FOR EACH ROW BEGIN DELETE FROM packages WHERE id_label = OLD._id; END");
		
		// Sends a fresh database through the upgrade path so any steps in onUpgrade also apply to
		// it.
		onUpgrade(db, INITIAL_DB_VERSION, INITIAL_DB_VERSION);
	}
	@Override public void onUpgrade(SQLiteDatabase db, int srcVersion, int dstVersion) {
		if (SQLite.preventDowngrade(db, srcVersion, dstVersion))
			return;
		
		
	}
}
