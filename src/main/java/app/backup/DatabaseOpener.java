package app.backup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The database "device.db": one row, the device and the account that the app's data was last recorded with. */
final class DatabaseOpener extends SQLiteOpenHelper {
	DatabaseOpener(Context context) {
		super(context, "device.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE device (_id INTEGER PRIMARY KEY AUTOINCREMENT, deviceId VARCHAR, androidId VARCHAR, accountName VARCHAR, email VARCHAR)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
