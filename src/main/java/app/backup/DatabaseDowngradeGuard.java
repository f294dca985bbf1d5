/*
 * Logs the refusal, ends the database's current transaction and opens a new one whose listener
 * sets the version to newVersion on commit.
 */
package app.backup;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public final class DatabaseDowngradeGuard extends BaseMaintenance {
    private static final String TAG = DatabaseDowngradeGuard.class.getName();

    public static void refuseToDowngradeDB(SQLiteDatabase database, int newVersion) {
        Log.e(TAG, "Refusing to downgrade database: " + database.getPath());
        database.endTransaction();

        database.beginTransactionWithListener(new VersionSetListener(database, newVersion));
    }
}
