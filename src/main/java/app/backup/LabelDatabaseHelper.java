package app.backup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The "custom" database: user labels and the packages linked to each label. */
public final class LabelDatabaseHelper extends SQLiteOpenHelper {
    public LabelDatabaseHelper(Context context) {
        super(context, "custom", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE labels (_id INTEGER PRIMARY KEY AUTOINCREMENT, labelName VARCHAR NOT NULL, labelColor INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE packages (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_label INTEGER NOT NULL, packageName VARCHAR NOT NULL)");
        // Deleting a label removes its package links.
        db.execSQL("CREATE TRIGGER fkd_packages_id_label BEFORE DELETE ON labels FOR EACH ROW BEGIN DELETE FROM packages WHERE id_label = OLD._id; END");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DatabaseMigrator.checkDowngrade(db, oldVersion, newVersion);
    }
}
